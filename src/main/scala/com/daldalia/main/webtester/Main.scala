package com.daldalia.main.webtester

import com.daldalia.main.gui.WebTesterGUI
import javax.swing.UIManager

object Main {

  def main(args:Array[String]) {
    val mainframe = new WebTesterGUI
    mainframe.visible = true
  }

  private val osname = System.getProperty("os.name")

  //OSX
  private val laf = if (osname.matches(".*?(M|m)ac.*?")) {
    com.birosoft.liquid.LiquidLookAndFeel.setLiquidDecorations(true, "mac")
    "com.birosoft.liquid.LiquidLookAndFeel"
  }
  //Windows
  else if (osname.matches(".*?(W|w)indows.*?"))  {
    "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
  }
  //Linux/Unix
  else {
    com.birosoft.liquid.LiquidLookAndFeel.setLiquidDecorations(true)
    "com.birosoft.liquid.LiquidLookAndFeel";
  }
  
  // This runs while the object initializes, before main builds the frame, so the window is created
  // under this look and feel.
  UIManager.setLookAndFeel(laf);
}
