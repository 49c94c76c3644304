/*
 * Stand-in for the Liquid look and feel (com.birosoft.liquid.LiquidLookAndFeel), which no package
 * registry serves. It is not Liquid: UIManager loads it by that class name and it hands on to
 * Swing's own Metal look and feel; setLiquidDecorations turns look-and-feel window decorations on
 * or off.
 */
package com.birosoft.liquid

import javax.swing.{JDialog, JFrame}
import javax.swing.plaf.metal.MetalLookAndFeel

object LiquidLookAndFeel {
  def setLiquidDecorations(decorate: Boolean) {
    JFrame.setDefaultLookAndFeelDecorated(decorate)
    JDialog.setDefaultLookAndFeelDecorated(decorate)
  }

  // The second argument names a decoration style; Metal has one, so it is not used.
  def setLiquidDecorations(decorate: Boolean, style: String) {
    setLiquidDecorations(decorate)
  }
}

class LiquidLookAndFeel extends MetalLookAndFeel
