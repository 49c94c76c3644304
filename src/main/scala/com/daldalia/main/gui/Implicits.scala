/*
 * Supplies implicit conversions that let GUI code pass plain tuples where Swing sizing types or
 * balloon tooltips are expected; mixing in the trait brings them into scope. Both tooltip
 * conversions build a new tip each time, with the same rounded white-on-black style placed
 * right-above the target's centre, closable by a click.
 */
package com.daldalia.main.gui

import java.awt.{Insets, Color, Dimension}

import net.java.balloontip.{TablecellBalloonTip, BalloonTip}
import net.java.balloontip.BalloonTip.{AttachLocation, Orientation}
import net.java.balloontip.styles.RoundedBalloonStyle

import scala.swing.{TextField, Table}

trait Implicits {

  /**
   * Tuple order is (table, tip text, row, column).
   */
  implicit def quad2TablecellBalloonTip(p: Tuple4[Table, String, Int, Int]) : TablecellBalloonTip = {
    val tip = new TablecellBalloonTip(p._1.peer, p._2, p._3, p._4,
      new RoundedBalloonStyle(5, 5, Color.white, Color.black),
      Orientation.RIGHT_ABOVE, AttachLocation.CENTER, 40, 20, false)
    tip.enableClickToClose(true)
    tip
  }

  implicit def pair2BalloonTip(p: Tuple2[TextField,String]) : BalloonTip = {
    val tip = new BalloonTip(p._1.peer,  p._2,
      new RoundedBalloonStyle(5, 5, Color.white, Color.black),
      Orientation.RIGHT_ABOVE, AttachLocation.CENTER, 40, 20, false)
    tip.enableClickToClose(true)
    tip
  }

  /**
   * Tuple order follows Insets: (top, left, bottom, right).
   */
  implicit def quad2Insets(p: Tuple4[Int,Int,Int,Int]) : Insets = {
    new Insets(p._1, p._2, p._3, p._4)
  }

  /**
   * Tuple order follows Dimension: (width, height).
   */
  implicit def pair2Dimension(p: Tuple2[Int,Int]) : Dimension = {
    new Dimension(p._1, p._2)
  }
}
