/*
 * Loads image resources from one fixed classpath folder, either as a fresh BufferedImage on each
 * request or as ImageIcon values built on first access and then reused.
 */
package com.daldalia.main.gui

import java.awt.image.BufferedImage

import javax.imageio.ImageIO
import javax.swing.ImageIcon

object IconFactory {
  /**
   * Reads the file anew on every call, unlike the cached icons below.
   */
  def makeImage(value: String) : BufferedImage = {
    ImageIO.read(getClass().getResource(imagePath + value))
  }

  lazy val RightArrow = loadImage("RightArrow.png")
  lazy val DownArrow = loadImage("DownArrow.png")
  lazy val GreenCircle = loadImage("green.png")
  lazy val RedCircle = loadImage("red.png")

  private def loadImage(i: String) : ImageIcon = {
    new ImageIcon(getClass().getResource(imagePath + i))
  }

  private lazy val imagePath = "/com/daldalia/main/resources/"

}
