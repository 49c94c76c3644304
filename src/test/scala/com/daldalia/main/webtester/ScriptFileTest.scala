/*
 * Parses scripts written to temp files through ScriptFile and checks the answer groups in
 * predefGroups and the pass-in groups in passinGroups, one of each per blank-line-separated block.
 */
package com.daldalia.main.webtester

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import ScriptFile._

class ScriptFileTest {
  private def parse(text: String) = {
    val file = Files.createTempFile("script", ".txt")
    Files.write(file, text.getBytes("UTF-8"))
    new ScriptFile(file.toFile)
  }

  @Test def groupsIgnoredAndContinuedLines() {
    // Lines named 12 and sys_x are left out, a backslash continues a line, and "name = x" is a
    // pass-in.
    val script = parse("Q1, 1\n12, ignored\nsys_x, ignored\nQ2, [% Number(1, 5) %]\nQ6, [% Number(0.5, 2) %]\n\n" +
      "Q3, a long \\\n  answer\nname = x\nsys_stop @ Q9\nQ4, [% String(3) %]\nQ5, [% Boolean() %]")
    assertEquals(2, script.predefGroups.length)
    assertEquals(Map("Q1" -> RawString("1"), "Q2" -> Number(1, 5), "Q6" -> Number(0.5, 2)), script.predefGroups(0))
    // The continued line joins "a long " and "  answer", giving three spaces.
    assertEquals(Map("Q3" -> RawString("a long   answer"), "sys_stop" -> RawString("Q9"), "Q4" -> Textual(3),
      "Q5" -> Bit()), script.predefGroups(1))
    // The first block has no pass-in lines, so its group is an empty map.
    assertEquals(Seq(Map(), Map("name" -> RawString("x"))), script.passinGroups.toSeq)
  }

  @Test def anUnparsableLineNamesItsLine() {
    try {
      parse("Q1, 1\n\n? what\n")
      fail()
    } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.startsWith("Error at line 3 : Invalid syntax"))
    }
  }
}
