package com.daldalia.main.gui

import javax.swing.event.{UndoableEditEvent, UndoableEditListener}

import scala.swing.TextField
import scala.swing.Component
import scala.swing.event.{ComponentEvent, FocusLost}

object IntegerTextField {
  case class UndoableEditHappened(override val source: Component,
                                    val data: UndoableEditEvent) extends ComponentEvent
}

class IntegerTextField extends TextField {
  import IntegerTextField._

  // Each document edit is republished as an event so the reactions below can inspect and undo it.
  peer.getDocument
        .addUndoableEditListener(new UndoableEditListener {
      def undoableEditHappened(evt: UndoableEditEvent) {
        publish(new UndoableEditHappened(IntegerTextField.this,evt))
      }
    })

  peer.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT)

  listenTo(this);

  private var maxlimitValue : Int = Int.MaxValue
  private var minlimitValue : Int = Int.MinValue

  // Rejects any edit that leaves the text outside the integer range
  reactions += {
    case e: UndoableEditHappened => {
      val evt = e.data
      // Empty text is accepted so the field can be cleared.
      try { if (!this.text.isEmpty) { val value = text.toInt;
        // don't allow letters:
        if (Character.isLetter(text.charAt(text.length - 1))) {
          evt.getEdit.undo()
        }
        if (value > maxlimitValue) {
          evt.getEdit.undo()
        }
        // A value below the minimum is undone only when it is negative, since more digits can still
        // raise any other; what is left below the minimum is raised to it when the field loses focus.
        if (value < minlimitValue && value < 0) {
          evt.getEdit.undo()
        }
      } } catch {
        // Non-numeric text, a lone "-", or a value past Int range such as 2147483648 fails toInt,
        // so the edit is undone.
        case _: NumberFormatException => {
          evt.getEdit.undo()
        }
      }
    }
    case _: FocusLost => minlimit = minlimitValue
  }

  def minlimit : Int = minlimitValue
  def minlimit_=(mn : Int) = {
    minlimitValue = mn;
    // Current text below the new bound is replaced; with text 3, minlimit = 10 sets 10.
    if (!text.isEmpty && text.toInt < mn) text = mn.toString
  }

  def maxlimit : Int = maxlimitValue
  def maxlimit_=(mx : Int) = {
    maxlimitValue = mx;
    if (!text.isEmpty && text.toInt > mx) text = mx.toString
  }

}
