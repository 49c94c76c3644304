/*
 * Runs the window with script and password files written to temp files, then reads the appended
 * records to see which pass-in values and answers each respondent sent. With inOrder set, both
 * "Disable Random ... Grouping" boxes are ticked, so script groups and password rows are used in
 * file order and start again from the first after the last.
 */
package com.daldalia.main.gui

import org.junit.Assert._
import org.junit.Test

import StandIn._
import WindowDriver._

class ScriptAndPasswordsTest {
  @Test def scriptGroupsGiveTheirAnswersAndPassInValuesInFileOrder() {
    // Three groups separated by blank lines, each with a "group = ..." pass-in line; the [% %]
    // entries ask for a number from 10 to 20 and a five-character string.
    val script = write("Q1, 1\nQ3, [% Number(10, 20) %]\nQ6, [% String(5) %]\nQ5_3, 1\ngroup = one\n\n" +
      "Q1, 2\nQ3, 55\ngroup = two\n\nQ1, 3\ngroup = three\n")
    val before = records("alltypes").length
    val gui = start(url("alltypes"), 4, 1, script = script, inOrder = true)
    finish(gui)
    val added = records("alltypes").drop(before)
    // Four respondents over three groups, so the fourth respondent reuses group one.
    assertEquals(Seq("one", "two", "three", "one"), added.map(_._1.toMap.apply("group")))
    assertEquals(Seq("1", "2", "3", "1"), added.map(_._2("Q1")))
    for ((_, a) <- added.filter(_._1.contains("group" -> "one"))) {
      assertTrue((10 to 20).contains(a("Q3").toInt))
      assertEquals(5, a("Q6").length)
      assertEquals("1", a("Q5_3"))
    }
    assertEquals("55", added(1)._2("Q3"))
    gui.dispose()
  }

  @Test def aStopLineDropsTheRespondentAtItsQuestionsPage() {
    val before = records("alltypes").length
    // The stop line drops each respondent at C1's page, so no record is added.
    val gui = start(url("alltypes"), 2, script = write("Q1, 3\nsys_stop @ C1\n"))
    val log = finish(gui)
    // C1 is on the eighth page
    assertEquals(2, "Respondent \\d+ dropped out at page 8\\.".r.findAllIn(log).length)
    assertEquals("2", onEdt(label(gui.peer, "Dropped:").getText))
    assertEquals(before, records("alltypes").length)
    gui.dispose()
  }

  @Test def passwordRowsAreSentInFileOrderFromTheStartPagesFields() {
    val before = records("pwstudy").length
    val gui = start(url("pwstudy"), 4, 1, passwords = studies + "/pwstudy/passwords.csv", inOrder = true)
    val log = finish(gui)
    assertEquals(4, "finished\\.".r.findAllIn(log).length)
    // Rows anna, ben and cara in file order, then anna again for the fourth respondent.
    assertEquals(Seq("anna", "ben", "cara", "anna"), records("pwstudy").drop(before).map(_._1.toMap.apply("username")))
    gui.dispose()
  }

  @Test def aScriptsPassInFieldOverridesThePasswordFieldOfTheSameName() {
    val before = records("alltypes").length
    val gui = start(cgiUrl("alltypes"), 1, passwords = write("code,city,used\n\"x1\",\"Oslo\",0\n"),
      script = write("city = Rome\n"))
    finish(gui)
    // The script's city replaces the password file's Oslo, and no "used" value is sent.
    assertEquals(Seq("code" -> "x1", "city" -> "Rome"), records("alltypes").drop(before).head._1)
    gui.dispose()
  }

  @Test def aBadScriptLineOrAnOutOfRangeAnswerIsReported() {
    val bad = start(url("alltypes"), 1, script = write("Q1, 1\n\nthis is not a line\n"))
    assertTrue(waitFor(10)(log(bad.peer).contains("Error in opening script file.\nError at line 3 : ")))
    assertEquals("0", onEdt(label(bad.peer, "Started:").getText))
    bad.dispose()
    val outOfRange = start(url("alltypes"), 1, script = write("Q3, 500\n"))
    // An answer of 500 to Q3 is outside its range of 0 to 100 and is reported at page 2.
    assertTrue(finish(outOfRange).contains("terminated unexpectedly at page 2.\n" +
      "Numeric answer is invalid.  Answer is 500 but must be between 0 and 100."))
    outOfRange.dispose()
  }
}
