package com.daldalia.main.gui

import java.awt.Frame
import java.awt.event.WindowEvent
import javax.swing.JFrame

import com.daldalia.main.webtester.Main

import WindowDriver._

/**
 * Starts the window in a JVM of its own, as the program does. With "fill" it fills every field and
 * box and closes the window; without, it prints what the window shows and exits.
 */
object SettingsRun {
  val labels = Seq("Survey URL", "Total Respondents", "Simultaneous Respondents", "Drop Out Rate", "Script File",
    "Passwords File")
  val boxes = Seq("Disable Random Script Grouping", "Disable Random Password Grouping")

  def main(args: Array[String]) {
    Main.main(Array())
    val frame = Frame.getFrames.collectFirst { case f: JFrame => f }.get
    if (args.headOption == Some("fill")) onEdt {
      labels.zip(Seq("http://localhost:1/s/s.html", "7", "3", "20", "/tmp/a.txt", "/tmp/b.csv")).foreach {
        case (l, v) => field(frame, l).setText(v)
      }
      boxes.foreach(button(frame, _).setSelected(true))
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
    } else {
      println(onEdt((labels.map(field(frame, _).getText) ++ boxes.map(button(frame, _).isSelected)).mkString("|")))
      System.exit(0)
    }
  }
}
