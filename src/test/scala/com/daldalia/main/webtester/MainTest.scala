/*
 * Checks that Main.main opens a new JFrame under the Liquid look and feel with default field
 * values, and that the sawtoothError pattern finds an error heading and its message.
 */
package com.daldalia.main.webtester

import java.awt.Frame
import javax.swing.{JFrame, UIManager}

import org.junit.Assert._
import org.junit.Test

import com.daldalia.main.gui.WindowDriver._

class MainTest {
  @Test def startOpensTheWindowUnderItsLookAndFeel() {
    // Frames that already exist are noted, so the new window can be told apart.
    val before = Frame.getFrames.toSet
    Main.main(Array())
    assertEquals("com.birosoft.liquid.LiquidLookAndFeel", UIManager.getLookAndFeel.getClass.getName)
    val frame = Frame.getFrames.collectFirst { case f: JFrame if !before(f) => f }.get
    assertTrue(frame.getTitle.contains("Data Generator"))
    // no settings file in the test's working folder
    assertEquals("1", field(frame, "Total Respondents").getText)
    assertEquals("", field(frame, "Survey URL").getText)
    assertNotNull(button(frame, "Start"))
    assertNotNull(button(frame, "Save Log"))
    frame.dispose()
  }

  @Test def flaggedPatternMatchesAcrossLinesAndCase() {
    // Upper case, with a newline between the heading and the paragraph; group 1 is the heading
    // text and group 2 the message.
    val m = RegularExpressions.sawtoothError.findFirstMatchIn("<b>SAWTOOTH ERROR # 12</b>\n<P>Bad password</P>").get
    assertEquals("SAWTOOTH ERROR # 12", m.group(1))
    assertEquals("Bad password", m.group(2))
  }
}
