/*
 * Tests what the window does besides a run: it shows input errors as balloon tips on fields,
 * limits what number fields accept, saves the log, fills paths from the browse buttons, keeps
 * settings across starts and runs a clock. The helpers type character by character, collect the
 * visible tips and work an open file chooser. The settings test starts SettingsRun in separate
 * JVMs so that the window's close and start behave as in the program.
 */
package com.daldalia.main.gui

import java.awt.event.FocusEvent
import java.io.File
import java.nio.file.Files
import javax.swing.{JButton, JFileChooser, JTextField}

import net.java.balloontip.BalloonTip
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

import WindowDriver._

class WindowJobsTest {
  /**
   * Clears the field, then inserts one character at a time as typing would, and returns what the
   * field kept.
   */
  private def typeInto(f: JTextField, text: String) = onEdt {
    f.setText("")
    text.foreach(c => f.replaceSelection(c.toString))
    f.getText
  }

  private def tips(gui: WebTesterGUI) =
    // Only visible tips count, since closed ones may stay in the layered pane.
    onEdt(gui.peer.getLayeredPane.getComponents.toSeq.collect { case b: BalloonTip if b.isVisible => b })

  @Test def eachBadInputIsShownOnItsFieldAndNothingStarts() {
    val gui = onEdt(new WebTesterGUI)
    onEdt(gui.visible = true)
    def f(label: String) = field(gui.peer, label)
    val fine = Map("Survey URL" -> "http://localhost:1/s/s.html", "Total Respondents" -> "5",
      "Simultaneous Respondents" -> "2", "Drop Out Rate" -> "10", "Script File" -> "", "Passwords File" -> "")
    // Each case gives the field changed, its bad value, the field the tip must be attached to, and
    // part of the message; six simultaneous respondents against a total of 5 is reported on Total
    // Respondents.
    val cases = Seq(
      ("Survey URL", "", "Survey URL", "Please enter a url."),
      ("Total Respondents", "", "Total Respondents", "Please enter how many to simulate."),
      ("Simultaneous Respondents", "6", "Total Respondents", "Can't simulate 6 respondents simultaneously"),
      ("Simultaneous Respondents", "0", "Simultaneous Respondents", "Can't simulate less than 1"),
      ("Drop Out Rate", "101", "Drop Out Rate", "Valid range is between 0-100."),
      ("Script File", "/no/such/script", "Script File", "The script file is either not available"),
      ("Passwords File", "/no/such/passwords", "Passwords File", "The password file is either not available"))
    for ((input, value, shownOn, message) <- cases) {
      // Starts from the fine values and changes only one, so only that field is wrong.
      onEdt((fine + (input -> value)).foreach { case (l, v) => f(l).setText(v) })
      click(button(gui.peer, "Start"))
      assertTrue(message, waitFor(5)(tips(gui).exists(t => t.getText.contains(message) && t.getAttachedComponent == f(shownOn))))
      // Closes the tips, so the next case can't be matched by an old one.
      onEdt(tips(gui).foreach(_.closeBalloon()))
      // An empty log shows that no run started.
      assertEquals("", log(gui.peer))
    }
    gui.dispose()
  }

  @Test def numberFieldsRefuseLettersAndValuesPastTheirLimits() {
    val gui = onEdt(new WebTesterGUI)
    def f(label: String) = field(gui.peer, label)
    // Letters are dropped, so "12ab" keeps "12".
    assertEquals("12", typeInto(f("Total Respondents"), "12ab"))
    assertEquals("", typeInto(f("Simultaneous Respondents"), "-"))
    typeInto(f("Survey URL"), "http://www.example.com/s/s.html")
    assertEquals("500", typeInto(f("Total Respondents"), "500"))
    // For a host that isn't local, typing 9, 0, 0 keeps "90", because the third digit would go
    // past the limit, while 500 was accepted.
    assertEquals("90", typeInto(f("Total Respondents"), "900"))
    typeInto(f("Survey URL"), "http://127.0.0.1/s/s.html")
    assertEquals("900", typeInto(f("Total Respondents"), "900"))
    gui.dispose()
    // with a minimum of 10, 15 can be typed, and a 3 left in the field is raised when it loses focus
    val atLeastTen = onEdt(new IntegerTextField { minlimit = 10 })
    assertEquals("15", typeInto(atLeastTen.peer, "15"))
    typeInto(atLeastTen.peer, "3")
    val lost = new FocusEvent(atLeastTen.peer, FocusEvent.FOCUS_LOST)
    // Calls the focus listeners directly with a focus-lost event instead of moving focus.
    onEdt(atLeastTen.peer.getFocusListeners.foreach(_.focusLost(lost)))
    assertEquals("10", onEdt(atLeastTen.text))
  }

  /** Types path into the open file chooser and presses its approve button, or approves folder. */
  private def choose(path: String, folder: Boolean = false) {
    // Waits for the dialog and takes the JFileChooser inside it.
    val chooser = onEdt(components(openDialog()).collectFirst { case c: JFileChooser => c }.get)
    onEdt {
      if (folder) {
        chooser.setSelectedFile(new File(path))
        chooser.approveSelection()
      } else {
        // Types the path into the chooser's first text field, then clicks the button whose text is
        // the chooser's approve text.
        components(chooser).collectFirst { case t: JTextField => t }.get.setText(path)
        components(chooser).collectFirst {
          case b: JButton if b.getText == chooser.getUI.getApproveButtonText(chooser) => b
        }.get.doClick()
      }
    }
  }

  @Test def saveLogWritesTheLogToTheChosenFile() {
    // The bad script line stops the run with an error in the log, so there is a log to save
    // without a server.
    val gui = StandIn.start("http://localhost:1/s/s.html", 1, script = StandIn.write("not a line\n"))
    assertTrue(waitFor(10)(log(gui.peer).contains("Error at line 1")))
    val dir = Files.createTempDirectory("logs").toFile
    // A typed name "mylog" is saved as mylog.txt, and approving the folder itself saves output.txt
    // inside it.
    for ((chosen, written, folder) <- Seq(("mylog", "mylog.txt", false), ("", "output.txt", true))) {
      click(button(gui.peer, "Save Log"))
      choose(dir + "/" + chosen, folder)
      assertTrue(written, waitFor(10)(new File(dir, written).exists))
      assertEquals(log(gui.peer), Source.fromFile(new File(dir, written)).mkString)
    }
    gui.dispose()
  }

  @Test def browseButtonsPutTheChosenFileInTheirFields() {
    val gui = onEdt(new WebTesterGUI)
    onEdt(gui.visible = true)
    // The browse buttons are taken in component order and paired with Script File, then Passwords
    // File.
    val browse = components(gui.peer.getContentPane).collect { case b: JButton if b.getText == "..." => b }
    for ((b, label) <- browse.zip(Seq("Script File", "Passwords File"))) {
      val file = Files.createTempFile("chosen", ".txt").toString
      click(b)
      choose(file)
      assertTrue(label, waitFor(10)(field(gui.peer, label).getText == file))
    }
    gui.dispose()
  }

  @Test def settingsAreWrittenOnCloseAndFilledBackOnTheNextStart() {
    val dir = Files.createTempDirectory("settings").toFile
    def run(args: String*) = {
      // Starts SettingsRun under the same java and class path, with the temp folder as its working
      // directory.
      val p = new ProcessBuilder((Seq(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), SettingsRun.getClass.getName.stripSuffix("$")) ++ args): _*)
        .directory(dir).redirectErrorStream(true).start()
      val out = Source.fromInputStream(p.getInputStream).mkString
      (p.waitFor(), out)
    }
    // The "fill" run ends with exit code 1 when its window closes, and it writes
    // lib/webTester.settings under the working directory.
    assertEquals(1, run("fill")._1)
    assertTrue(new File(dir, "lib/webTester.settings").exists)
    val (code, shown) = run()
    assertEquals(0, code)
    // The second run prints the six fields and then both boxes joined by "|", as filled by the
    // first run.
    assertTrue(shown, shown.contains("http://localhost:1/s/s.html|7|3|20|/tmp/a.txt|/tmp/b.csv|true|true"))
  }

  @Test def theClockCountsWhileTheRunLastsAndStopsWithIt() {
    val gui = StandIn.start(StandIn.url("alltypes"), 5000, 2)
    def clock = label(gui.peer, "Total Time:").getText
    // The clock shows hours:minutes:seconds and must reach two seconds while the run lasts.
    assertTrue(waitFor(10)(clock == "00:00:02"))
    click(button(gui.peer, "Stop"))
    assertTrue(waitFor(10)(log(gui.peer).contains("Testing Halted.")))
    val stopped = onEdt(clock)
    Thread.sleep(1500)
    // 1.5 seconds after Stop, the clock still shows the same time.
    assertEquals(stopped, onEdt(clock))
    gui.dispose()
  }
}
