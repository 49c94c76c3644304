/*
 * Counts ticks of a Swing timer that fires every interval milliseconds, and publishes each new
 * count, tagged with the given source component, as an Interrupt event.
 */
package com.daldalia.main.webtester

import javax.swing.Timer
import scala.swing.event.ComponentEvent
import scala.swing.{Publisher, Component}
import java.awt.event.{ActionEvent, ActionListener}

object StopWatch {

  case class Interrupt(val source: Component, val sec: Int) extends ComponentEvent

}

class StopWatch(interval: Int, source: Component) extends Publisher {

  private var sec: Int = 0
  private val timer = new Timer(interval, new ActionListener {
    def actionPerformed(a: ActionEvent) {
      // Incremented before publishing, so the first event after start or reset carries 1.
      sec = sec + 1
      publish(new StopWatch.Interrupt(source, sec))
    }
  })

  /**
   * Only zeroes the count; a running timer keeps firing.
   */
  def reset() {
    sec = 0
  }

  def stop() {
    timer.stop
  }

  def start() {
    timer.start
  }
}
