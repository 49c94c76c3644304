/*
 * Reads a script file of keyed answers and splits it into numbered groups. Physical lines ending
 * in whitespace and a backslash are joined first. Each joined line is parsed by ScriptParsers into
 * a ScriptType, and blank lines close the current group. `key , answer` lines go into the group's
 * predef map and `key = answer` lines into its passin map. All parsing runs during construction,
 * so a malformed line makes the constructor throw.
 */
package com.daldalia.main.webtester

import java.io.File

import scala.collection.mutable
import scala.collection.mutable.{
  ArrayBuffer,
  ListBuffer
}
import scala.io.Source
import scala.util.parsing.combinator.JavaTokenParsers

class ScriptFile(script: File) {
  require(script.exists() && script.canRead)
  /**
   * Both arrays have equal length, and index i of each comes from the same blank-line-delimited
   * block. Consecutive blank lines, or a trailing one, add empty maps.
   */
  val (predefGroups,passinGroups) = getScriptGroups
  import ScriptFile._
  private def getScriptLines: List[String] = {
    val reader = Source.fromFile(script)
    val lines = new ListBuffer[String]
    // Group 1 is only the backslash plus trailing spaces, so the whitespace before it survives as
    // the gap between the joined pieces.
    val extRegex = """\s+(\\\s*)$""".r // \ at the end
    var answerline = new StringBuilder
    for(line <- reader.getLines){
      val extMatch = extRegex.findFirstMatchIn(line)
      if(extMatch.isDefined){
        // For example, `a , \` followed by `b` becomes `a , b`.
        answerline.append(line.substring(0,line.length-extMatch.get.group(1).length))
      } else {
        val nextLine =
          if(answerline.length > 0){
            answerline.append(line)
            val joinedLine = answerline.toString()
            answerline = new StringBuilder
            joinedLine
          } else {
            line
          }
        lines += nextLine
      }
    }
    reader.close()
    // a last line that ends with a continuation is kept too
    if (answerline.length > 0) lines += answerline.toString
    lines.toList
  }
  private def getScriptGroups : (Array[Map[String,ScriptAnswer]],Array[Map[String,ScriptAnswer]]) = {
    var predefTemp: mutable.Map[String,ScriptAnswer] = mutable.Map.empty[String,ScriptAnswer]
    var passinTemp: mutable.Map[String,ScriptAnswer] = mutable.Map.empty[String,ScriptAnswer]
    val predefGroupTemp: mutable.ArrayBuffer[Map[String,ScriptAnswer]] = ArrayBuffer()
    val passinGroupTemp: mutable.ArrayBuffer[Map[String,ScriptAnswer]] = ArrayBuffer()
    // The index counts joined lines, not physical file lines.
    for((line,index) <- getScriptLines.zipWithIndex){
      ScriptParsers.parse(line) match {
        // A repeated key within one group replaces the earlier answer.
        case Predef(key,value) => predefTemp += (key -> value)
        case Passin(key,value) => passinTemp += (key -> value)
        case NoData => /* Ignore this line */
        case EmptyLine => {
          // The mutable buffers are copied into immutable maps before being replaced, so stored
          // groups are never shared with later lines.
          predefGroupTemp += (Map.empty[String,ScriptAnswer] ++ predefTemp)
          passinGroupTemp += (Map.empty[String,ScriptAnswer] ++ passinTemp)
          predefTemp = mutable.Map.empty[String,ScriptAnswer]
          passinTemp = mutable.Map.empty[String,ScriptAnswer]
        }
        // NoType only comes from a failed parse, and its key carries the parser's error message.
        case NoType(key,_) => throw new Exception(s"Error at line ${index+1} : $key")
      }
    }
    // the last group has no trailing empty line
    predefGroupTemp += (Map.empty[String,ScriptAnswer] ++ predefTemp)
    passinGroupTemp += (Map.empty[String,ScriptAnswer] ++ passinTemp)
    (predefGroupTemp.toArray,passinGroupTemp.toArray)
  }
  override def toString: String = {
    s"PredefGroups(${predefGroups.toSeq.toString}),PassinGroups(${passinGroups.toSeq.toString})"
  }
}

object ScriptFile {
  sealed trait ScriptAnswer {
    def rawValue : String
  }
  sealed trait ScriptType
  case class Predef(key: String, value: ScriptAnswer) extends ScriptType
  case class Passin(key: String, value: ScriptAnswer) extends ScriptType
  case class NoType(key: String, value: ScriptAnswer) extends ScriptType
  final case object EmptyLine extends ScriptType
  final case object NoData extends ScriptType
  final case object NoAnswer extends ScriptAnswer {
    override def rawValue: String = ""
  }
  case class RawString(value: String) extends ScriptAnswer {
    override def rawValue: String = value
  }
  case class Bit() extends ScriptAnswer {
    override def rawValue: String = "0"
  }
  case class Number(min: Double, max: Double) extends ScriptAnswer {
    /**
     * For example, Number(1, 10) gives "9.0".
     */
    override def rawValue: String = (max-min).toString
  }
  case class Textual(length: Double) extends ScriptAnswer {
    override def rawValue: String = length.toString()
  }

  object ScriptParsers extends JavaTokenParsers {
    def parse(input: String) : ScriptType = parseAll(expr, input) match {
      case Success(result,_) => result
      // A failure is returned as data rather than thrown, so getScriptGroups can attach the line
      // number.
      case error: NoSuccess => NoType(s"Invalid syntax ${error.msg}",NoAnswer)
    }
    /**
     * Order matters. nodataline runs first so its lines are dropped before the identifier rules
     * see them. stop must precede answers and passin, because `sys_stop` is itself an identifier.
     */
    def expr : Parser[ScriptType] = nodataline | emptyline | stop | answers | passin
    def stop : Parser[Predef] = partialStop ~ ident  ^^
    { case _ ~ s => Predef("sys_stop",RawString(s))  }
    def passin : Parser[Passin] = ident ~ passinsep ~ scriptAnswer ^^
    { case key ~ _ ~ answer => Passin(key,answer) }
    def answers : Parser[Predef] = ident ~ answersep ~ scriptAnswer ^^
    { case identifier ~ _ ~ answer => Predef(identifier,answer) }
    def scriptAnswer : Parser[ScriptAnswer]  =
      // rawstring accepts any remaining text, so once the identifier and separator match, the line
      // never fails.
      number | textual | bit | rawstring
    def partialStop : Parser[String] = """sys_stop\s*@\s*""".r

    /**
     * This rule matches lines starting with `sys_` that contain a comma, such as `sys_x, 1`, or
     * lines starting with a digit.
     */
    def nodataline: Parser[ScriptType] = """(^sys_.+?,.*$)|(^\d+.*$)""".r ^^ { case _ => NoData }
    def emptyline: Parser[ScriptType] = "^\\s*$".r ^^ { case _ => EmptyLine}
    def rawstring : Parser[RawString] = any ^^
      { case s => RawString(s) }
    def bit : Parser[Bit] = booleanfunc ~ closefunc ^^
      { case _ => Bit() }
    def textual : Parser[Textual] = stringfunc ~ rawnumber ~ closefunc ^^
      { case _ ~ n ~ _ => Textual(n.toDouble) }
    /**
     * For example, `[% Number(1, 10) %]` yields Number(1.0, 10.0).
     */
    def number : Parser[Number] = numberfunc ~ rawnumber ~ answersep ~ rawnumber ~ closefunc ^^
      { case _ ~ min ~ _ ~ max ~ _ => Number(min.toDouble,max.toDouble) }
    def rawnumber : Parser[String] = floatingPointNumber | decimalNumber | wholeNumber
    def passinsep : Parser[String] = """\s*=\s*""".r
    def answersep : Parser[String] = """\s*,\s*""".r
    def closefunc : Parser[String] = """\s*\)\s*%\]""".r
    def booleanfunc : Parser[String] = """\[%\s*Boolean\s*\(\s*""".r
    def stringfunc : Parser[String] = """\[%\s*String\s*\(\s*""".r
    def numberfunc : Parser[String] = """\[%\s*Number\s*\(\s*""".r
    def any : Parser[String] = ".+$".r
  }
}
