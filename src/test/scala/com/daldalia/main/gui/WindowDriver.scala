package com.daldalia.main.gui

import java.awt.{Component, Container}
import javax.swing.{AbstractButton, JDialog, JFrame, JLabel, JTextArea, JTextField, SwingUtilities}

/**
 * Finds the window's components as a user sees them: a field by the label before it, a button by
 * its text. Clicks go through the event thread, as a user's do.
 */
object WindowDriver {
  def components(c: Component): Seq[Component] = c match {
    case p: Container => p +: p.getComponents.toSeq.flatMap(components)
    case _ => Seq(c)
  }

  /** The components that follow the label with that text. */
  private def after(frame: JFrame, label: String): Seq[Component] =
    components(frame.getContentPane).dropWhile {
      case l: JLabel => l.getText != label
      case _ => true
    }.drop(1)

  def field(frame: JFrame, label: String): JTextField = after(frame, label).collectFirst { case t: JTextField => t }.get

  def button(frame: JFrame, text: String): AbstractButton =
    components(frame.getContentPane).collectFirst { case b: AbstractButton if b.getText == text => b }.get

  def label(frame: JFrame, before: String): JLabel = after(frame, before).head.asInstanceOf[JLabel]

  def log(frame: JFrame): String = onEdt(components(frame.getContentPane).collectFirst { case t: JTextArea => t }.get.getText)

  def click(b: AbstractButton) {
    SwingUtilities.invokeLater(new Runnable { def run() { b.doClick() } })
  }

  def onEdt[T](f: => T): T = if (SwingUtilities.isEventDispatchThread) f else {
    var result: Option[T] = None
    SwingUtilities.invokeAndWait(new Runnable { def run() { result = Some(f) } })
    result.get
  }

  /** The dialog the window opened. */
  def openDialog(): JDialog = {
    def open = java.awt.Window.getWindows.collectFirst { case d: JDialog if d.isShowing => d }
    assert(waitFor(10)(open.isDefined))
    open.get
  }

  /** Waits up to seconds for cond, checked on the event thread; true when it came. */
  def waitFor(seconds: Int)(cond: => Boolean): Boolean = {
    val end = System.currentTimeMillis + seconds * 1000L
    while (!onEdt(cond) && System.currentTimeMillis < end) Thread.sleep(20)
    onEdt(cond)
  }
}
