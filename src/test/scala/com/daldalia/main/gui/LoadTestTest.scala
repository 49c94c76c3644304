/*
 * Runs the window end to end against the local survey server from StandIn, driving it through
 * WindowDriver as a user would. Each test fills the fields, presses Start, and then waits in
 * finish for "Test Finished." before checking the log, the Started/Dropped/Finished counters and
 * the records the server appended. The server and its data files last for the whole JVM, so a test
 * counts the records before its run and keeps only the ones after. Each test disposes of its
 * window at the end.
 */
package com.daldalia.main.gui

import org.junit.Assert._
import org.junit.Test

import com.daldalia.main.webtester.{RespondentActor, WebPageHandler}
import com.daldalia.main.webtester.RespondentActor.Finished

import scala.swing.Reactor

import StandIn._
import WindowDriver._

class LoadTestTest {
  private def counters(gui: WebTesterGUI) =
    // Reads the label after each caption on the event thread and parses it, in the order Started,
    // Dropped, Finished, so Seq(6, 0, 6) means 6 started, none dropped and 6 finished.
    onEdt(Seq("Started:", "Dropped:", "Finished:").map(l => label(gui.peer, l).getText.toInt))

  /**
   * Adds up the named answers as integers; a missing key or a blank answer throws, which fails the
   * test.
   */
  private def sum(answers: Map[String, String], keys: Seq[String]) = keys.map(k => answers(k).toInt).sum

  @Test def sixRespondentsAnswerEveryQuestionWithinItsSettings() {
    // Taken before the run because earlier tests have already appended records to the same data
    // file.
    val before = records("alltypes").length
    // Six respondents in all, two of them at a time.
    val gui = start(url("alltypes"), 6, 2)
    val log = finish(gui)
    assertEquals(6, "Respondent \\d+ finished\\.".r.findAllIn(log).length)
    assertEquals(Seq(6, 0, 6), counters(gui))
    // Drops the records that were there before and keeps only each answer map, not the pass-in
    // values.
    val added = records("alltypes").drop(before).map(_._2)
    assertEquals(6, added.length)
    val questions = Seq("Q1", "Q2", "Q3", "Q4_1", "Q5_1", "Q6", "O1", "G1_r1", "G1_r2_c1", "G1_r7_c4", "G2_c1",
      "G2_r1_c2", "G2_r3_c7", "C1_1", "R1_1", "R2_1", "F1_chk_1", "F1_txt", "F1_num", "M1_b", "M1_w", "A1_3", "A2_3",
      "A3", "A4", "A5", "A6", "CV1", "CB1", "CB2", "AR1", "AI1", "AP1", "AC1")
    for (a <- added) {
      questions.foreach(q => assertTrue(q + " in " + a, a.contains(q)))
      // the block behind a terminate block is not answered
      assertFalse(a.contains("Q7"))
      assertTrue(Set("1", "2", "3", "4")(a("Q1")))
      assertTrue((0 to 100).contains(a("Q3").toInt))
      // an open end with no max still gets a text
      assertTrue(a("O1").nonEmpty)
      // Exactly two of Q4's five options are chosen, since each one chosen is "1".
      assertEquals(2, sum(a, (1 to 5).map("Q4_" + _)))
      // When Q5_5 is chosen, it is the only one of Q5's options that is.
      if (a("Q5_5") == "1") assertEquals(1, sum(a, (1 to 5).map("Q5_" + _)))
      assertEquals(100, sum(a, (1 to 4).map("C1_" + _)))
      assertEquals(100, sum(a, (1 to 4).map("G1_r5_c" + _)))
      assertEquals(10, sum(a, (1 to 3).map("G2_r" + _ + "_c5")))
      assertEquals(Set(1, 2, 3, 4), (1 to 4).map(i => a("R1_" + i).toInt).toSet)
      // R2 ranks only three of its four items and leaves the fourth blank, so blanks are filtered
      // out before the values are compared with 1 to 3.
      assertEquals(Set(1, 2, 3), (1 to 4).map(i => a("R2_" + i)).filter(_.nonEmpty).map(_.toInt).toSet)
      assertEquals(Set(1, 2, 3, 4), (1 to 4).map(i => a("G1_r6_c" + i).toInt).toSet)
      assertNotEquals(a("M1_b"), a("M1_w"))
      assertTrue((0 to 100).contains(a("AC1").toInt))
      // a conjoint question with no bounds is answered with a fraction
      assertTrue(a("CB2").toDouble < 1)
    }
    gui.dispose()
  }

  /**
   * The page's path is the action's hash code, so each distinct action is served at a path of its
   * own on the shared server.
   */
  private def startPage(action: String) = page(action.hashCode + ".html", s"""<html><body><form name="mainform"
    method="post" action="$action"><input type="hidden" name="hid_studyname" value="alltypes"><input type="submit"
    value="Begin"></form><img src="logo.gif"></body></html>""")

  @Test def theCgiUrlFormAndAStartPageOfItsOwnRunTheSameStudy() {
    // the page's form has a button and an image after its study name field
    for (url <- Seq(cgiUrl("alltypes"), startPage("../alltypes/cgi-bin/ciwweb.pl"))) {
      val gui = start(url, 2, 1)
      finish(gui)
      assertEquals(Seq(2, 0, 2), counters(gui))
      gui.dispose()
    }
    val secure = "https://localhost:1/alltypes/cgi-bin/ciwweb.pl"
    // An absolute https action comes back unchanged as page2, and only the page itself is fetched.
    assertEquals(secure, WebPageHandler.getSurveySetupData(startPage(secure), Set())._2("page2"))
  }

  @Test def manyRespondentsAtOnceAllFinish() {
    // With 400 respondents, 8 at a time, none may end with "terminated unexpectedly".
    val gui = start(url("alltypes"), 400, 8)
    val log = finish(gui)
    assertFalse(log, log.contains("terminated unexpectedly"))
    assertEquals(Seq(400, 0, 400), counters(gui))
    gui.dispose()
  }

  @Test def everyRespondentMarkedForDropOutDropsOut() {
    // A drop-out rate of 50 for 10 respondents, 3 at a time, gives counters of 10 started, 5
    // dropped and 5 finished.
    val gui = start(url("alltypes"), 10, 3, 50)
    val log = finish(gui)
    val dropped = "Respondent \\d+ dropped out at page \\d+\\.".r.findAllIn(log).length
    // the window marks every second respondent it creates
    assertEquals(5, dropped)
    assertEquals(Seq(10, 5, 5), counters(gui))
    gui.dispose()
    // in a study of two questions, a respondent marked for drop-out drops on its first page
    val short = start(url("short"), 4, 2, 50)
    assertEquals(2, "dropped out at page 1\\.".r.findAllIn(finish(short)).length)
    assertEquals(Seq(4, 2, 2), counters(short))
    short.dispose()
  }

  @Test def respondentEventsArriveOnTheEventThread() {
    // Each event the reactor hears overwrites this with the event and whether it came on the event
    // dispatch thread.
    @volatile var onEventThread: Option[(Any, Boolean)] = None
    val actor = new RespondentActor(cgiUrl("alltypes"))
    val reactor = new Reactor {
      listenTo(actor)
      reactions += { case e => onEventThread = Some((e, javax.swing.SwingUtilities.isEventDispatchThread)) }
    }
    actor.start()
    assertTrue(waitFor(30)(onEventThread.isDefined))
    // The event seen must be Finished for this actor, and it must have been delivered on the event
    // thread.
    assertEquals(Some((Finished(actor), true)), onEventThread)
    // Stops the reactor from listening, so later events from the actor are not handled.
    reactor.deafTo(actor)
  }

  @Test def stopHaltsTheRunAndInterruptsTheRunningRespondents() {
    // 5000 respondents keep the run going long enough for Stop to land mid-run.
    val gui = start(url("alltypes"), 5000, 5)
    assertTrue(waitFor(30)(log(gui.peer).startsWith("Test started")))
    click(button(gui.peer, "Stop"))
    assertTrue(waitFor(10)(log(gui.peer).contains("Testing Halted.")))
    assertTrue(waitFor(10)("was interrupted at page \\d+ and unable to finish".r.findFirstIn(log(gui.peer)).isDefined))
    // After Stop, the button's text goes back to Start.
    assertEquals("Start", onEdt(button(gui.peer, "Start").getText))
    assertFalse(log(gui.peer).contains("Test Finished."))
    gui.dispose()
  }

  @Test def anUnknownStudyAPageWithNoFormOrNoServerIsShownAndNothingStarts() {
    val noForm = page("closed.html", "<html><body><p>The survey is closed.</p></body></html>")
    // The three URLs are a study the server answers with 404, a page with no form, and a port with
    // no server; each must show the dialog and leave every counter at 0.
    for (url <- Seq(url("nostudy"), noForm, "http://localhost:1/alltypes/alltypes.html")) {
      val gui = start(url, 2)
      assertTrue(dialogMessage().contains("The URL you have specified is invalid."))
      assertEquals(Seq(0, 0, 0), counters(gui))
      assertEquals("Start", onEdt(button(gui.peer, "Start").getText))
      gui.dispose()
    }
  }

  @Test def aStudyWithPasswordsRefusesRespondentsWithout() {
    val gui = start(url("pwstudy"), 2)
    val log = finish(gui)
    assertEquals(2, ("terminated unexpectedly at page 0\\.\nSawtooth Error # 102\n" +
      "The passwords given match no respondent of this study.").r.findAllIn(log).length)
    // A refused respondent counts as started and dropped, never as finished.
    assertEquals(Seq(2, 2, 0), counters(gui))
    gui.dispose()
  }
}
