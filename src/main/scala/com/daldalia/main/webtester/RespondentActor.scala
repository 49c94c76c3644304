/*
 * Simulates survey respondents: each one walks a web survey page by page, makes up answers for
 * every question and submits them until the survey ends. Each RespondentActor fetches the first
 * page and then loops. It collects the hidden inputs, reads the load-test settings blocks embedded
 * in the page, and sends each block through typeFunc to a generator in the companion object. It
 * then requests the next page with the hidden inputs and answers as the query string. A generator
 * uses the script's predefined answer for an input name when one exists, and otherwise draws from
 * a Random shared by all actors, which is reset before each next-page request. Outcomes are
 * published as Swing events.
 */
package com.daldalia.main.webtester

import java.io._
import java.net.{ URL, URLEncoder, URLDecoder, HttpURLConnection }
import scala.actors.Actor
import scala.swing.Publisher
import scala.swing.event._
import scala.util.Random
import scala.util.matching.Regex
import scala.io.Source

import ScriptFile._

/**
 * Holds the state every respondent shares: the loaded script, one Random generator and the table
 * of answer generators. The generators return fragments of name=value pairs, which
 * getLoadTestAnswers joins with "&".
 */
object RespondentActor {
    /**
     * Published when the page number reaches 0. It is also published when the server answers with
     * HTTP 500 after more pages than the survey's question count.
     */
    case class Finished(source: RespondentActor) extends Event
    /**
     * Published when the script's stop question is reached, or when random drop-out fires without
     * an interrupt.
     */
    case class Dropped(source: RespondentActor) extends Event
    /**
     * Published instead of Dropped when the drop was forced by interrupt.
     */
    case class Interrupted(source: RespondentActor) extends Event
    /**
     * Published for any exception that ends the walk, carrying that exception.
     */
    case class NoFinish(source: RespondentActor, ex: Exception) extends Event
    
    /**
     * Predefined answer groups, indexed by a respondent's prefill index. Callers use .get whenever
     * that index is 0 or more, so the script must be set before such a respondent starts.
     */
    private var m_script: Option[ScriptFile] = None
    
    def script = m_script
    def script_= (f: Option[ScriptFile]) {
        m_script = f
    }

    /**
     * Alias for the mutable Map companion. It builds the ranking and constant-sum maps, which are
     * then copied into immutable maps.
     */
    val MMap = scala.collection.mutable.Map

    /**
     * 53 characters: 26 lower-case letters, 26 upper-case letters and a space. Random text is
     * drawn from these.
     */
    lazy val alphabet: Array[Char] = ('a' to 'z').toArray[Char] ++ ('A' to 'Z').toArray[Char] ++ Array(' ') 
        
    /**
     * Turns a predefined script answer into text. A RawString is used as it stands, a Number
     * becomes a random value in its range, and a Textual becomes random text of exactly that
     * length (empty for 0 or less).
     */
    private def breakAnswer(answer: ScriptAnswer, respNum: Int): String = {
        answer match {
            case RawString(value) => value
            case Number(min, max) => generateRandomNumber(min.toInt, max.toInt, respNum).toString
            case Textual(length) => {
                val rand = getRandObj(respNum)
                val randText = new StringBuilder("")
                while (randText.length < length)
                    randText.append(alphabet(rand.nextInt(alphabet.length)))
                randText.toString
            }
            // Uses the parity of the clock rather than the shared generator, so the result is "0"
            // or "1" and does not follow the seed.
            case _: Bit => (System.currentTimeMillis & 1L).toString
        }
    }
    
    /**
     * Draws from 0 to max and redraws anything below min. For example, min 3 and max 5 draw 0 to 5
     * and retry on 0, 1 or 2. Callers must keep min at most max, because the loop only exits on a
     * value in range.
     */
    private def generateRandomNumber(min: Int, max: Int, respNum: Int): Int = {
        val rand = getRandObj(respNum)
        var num = rand.nextInt(max + 1)
        while (num < min || num > max) num = rand.nextInt(max + 1)
        num
    }

    /**
     * Makes random text from alphabet for open-ended answers. A min or max of 0 means the bound is
     * absent, as getMin and getMax return.
     */
    private def generateRandomText(min: Int, max: Int, respNum: Int): String = {
        val rand = getRandObj(respNum)
        val randText = new StringBuilder("")
        // Length is redrawn until it is strictly greater than min, so it lies in min + 1 to max.
        // For min 0 and max 5 it is 1 to 5. With no max set it is min + 1, and with min equal to
        // max it is max.
        val top = if (max > 0) max else min + 1
        var length = rand.nextInt(top + 1)
        // The length < top guard also ends the loop when min is at or above top. For example, min
        // 5 and max 3 give length 3.
        while (length <= min && length < top) length = rand.nextInt(top + 1)
        while (randText.length < length)
            randText.append(alphabet(rand.nextInt(alphabet.length)))
        randText.toString
    }
    
    /**
     * Scans the page's load-test blocks in order and returns the joined answer fragment together
     * with the question count. Blocks without a name are skipped. A block with no type, or with a
     * type missing from typeFunc, makes the map lookup throw NoSuchElementException, which act
     * reports as NoFinish.
     */
    private def getLoadTestAnswers(htmlNextPage: String, respNum: Int, ansIdx: Int): (String, Int) = {
        var numQuests = 0
        val newUrl = new StringBuilder()
        for (loadTestMatches <- RegularExpressions.loadTestMode.findAllIn(htmlNextPage).matchData) {
            val loadTestSettings = loadTestMatches.group(2)
            val nameMatch = RegularExpressions.nameValue.findFirstMatchIn(loadTestSettings)
            if (nameMatch.isDefined) {
                val name = nameMatch.get.group(1)
                if (name == "sys_global")
                    // The block named sys_global only carries the question count, which act uses
                    // for drop-out and for the HTTP 500 check. If the count pattern is missing,
                    // .get throws.
                    numQuests = RegularExpressions.numQuestsType.findFirstMatchIn(loadTestSettings).get.group(1).toInt
                else {
                    val tt = RegularExpressions.loadTestType.findFirstMatchIn(loadTestSettings) match {
                        case k: Some[scala.util.matching.Regex.Match] => k.get.group(1).toLowerCase
                        case None => ""
                    }
                    if (tt == "terminate")
                        // Stops at a terminate block. Later blocks are ignored, including a
                        // sys_global block that comes after it, so the count stays at whatever was
                        // read so far.
                        return (newUrl.toString, numQuests)
                    val func = typeFunc(tt)
                    newUrl.append(func(loadTestSettings, name, respNum, ansIdx))
                    newUrl.append("&")
                }
            }
        }
        (newUrl.toString, numQuests)
    }

    /**
     * Rebuilds the page's hidden inputs as name=value pairs joined by "&". Only the value is
     * URL-encoded. Inputs lacking a name or a value are left out, and a page with no hidden inputs
     * gives an empty string.
     */
    private def getHidInputURL(htmlNextPage: String) = {
        val tempmap = for (inputTagMatch <- RegularExpressions.inputType.findAllIn(htmlNextPage);
                           hiddenTypeMatch = RegularExpressions.hiddenType.findFirstIn(inputTagMatch);
                           if hiddenTypeMatch.isDefined;
                           nameMatch = RegularExpressions.nameType.findFirstMatchIn(inputTagMatch);
                           valueMatch = RegularExpressions.valueType.findFirstMatchIn(inputTagMatch);
                           if (nameMatch.isDefined && valueMatch.isDefined))
            yield { nameMatch.get.group(1) + "=" + URLEncoder.encode(valueMatch.get.group(1), "UTF-8") }
            
        tempmap.mkString("&")
    }

    /**
     * Returns the page number from the first input tag matching hidPageNum, or 0 when there is
     * none or it has no value. act treats 0 as the end of the survey. Load-test blocks are removed
     * first so their text cannot be taken for an input or an error.
     */
    private def getPageNum(htmlNextPage: String): Int = {
        val html = RegularExpressions.loadTestMode.replaceAllIn(htmlNextPage, "")
        val sawtootherrorcode = RegularExpressions.sawtoothError.findFirstMatchIn(html)
        if (sawtootherrorcode.isDefined) {
            // An error shown on the page ends this respondent, with the two captured groups joined
            // by a newline as the message.
            throw new Exception(sawtootherrorcode.get.group(1) + "\n" + sawtootherrorcode.get.group(2))
        }
        val hidPageTags = RegularExpressions.inputType.findAllIn(html).filter(s => RegularExpressions.hidPageNum.findFirstIn(s).isDefined)
        if (hidPageTags.hasNext)
            RegularExpressions.valueType.findFirstMatchIn(hidPageTags.next()) match {
                case k: Some[scala.util.matching.Regex.Match] => k.get.group(1).toInt
                case None => 0
            }
        else
            0
    }

    /**
     * Fetches a page with redirects followed. The lines are joined with no separator, so every
     * later regex sees the page as one line. HTTP error statuses surface as IOException, whose
     * message act inspects in its catch.
     */
    private def getURLHTML(url: URL) = {
        val urlconnection = url.openConnection().asInstanceOf[HttpURLConnection]
        urlconnection.setInstanceFollowRedirects(true)
        urlconnection.setRequestProperty("User-agent", "SSI Web Data Generator v0.2 Beta")
        val inputsource = Source.fromInputStream(urlconnection.getContent().asInstanceOf[InputStream])
        val nextPage = inputsource.getLines.mkString("")
        urlconnection.disconnect()
        nextPage
    }
    
    /**
     * Parses group 1 of the first match as integers separated by d. It throws
     * NoSuchElementException when the pattern is absent and NumberFormatException on a non-integer
     * part.
     */
    private def str2IntArr(r: Regex, s: String, d: String): Array[Int] = {
        r.findFirstMatchIn(s).get.group(1).split(d).map(s => Integer.parseInt(s))
    }
    
    /**
     * Returns 0 when the setting is absent or empty, so 0 also stands for "no maximum" in the
     * callers.
     */
    private def getMax(loadTestSettings: String): Int = {
        RegularExpressions.maxType.findFirstMatchIn(loadTestSettings) match {
            case k: Some[scala.util.matching.Regex.Match] => if (k.get.group(1).length > 0) Integer.parseInt(k.get.group(1)) else 0
            case None => 0
        }
    }

    /**
     * Returns 0 when the setting is absent or empty, so 0 doubles as "no minimum".
     */
    private def getMin(loadTestSettings: String): Int = {
        RegularExpressions.minType.findFirstMatchIn(loadTestSettings) match {
            case k: Some[scala.util.matching.Regex.Match] => if (k.get.group(1).length > 0) Integer.parseInt(k.get.group(1)) else 0
            case None => 0
        }
    }

    /**
     * Builds checkbox answers as name_idx=0 or 1 for each index. Indices with a script answer use
     * it. The rest are shuffled, the first numAnswered are checked and the others unchecked. For
     * example, with indices 1,2,3,4, min 1 and max 3, a permutation [2,0,3,1] and numAnswered 2
     * give q_3=1&q_1=1&q_4=0&q_2=0&. With min and max both 0, numAnswered is 0 and every box is
     * unchecked.
     */
    private def prepareRandomChecks(loadTestSettings: String, name: String, indices: String, respNum: Int, ansIdx: Int): String = {
        val exclusives = RegularExpressions.exclIndicesType.findFirstMatchIn(loadTestSettings) match {
            case e: Some[scala.util.matching.Regex.Match] => e.get.group(1)
            case None => ""
        }
        
        val min = getMin(loadTestSettings)
        val max = getMax(loadTestSettings)

        val iArray = indices.split(",").map(s => Integer.parseInt(s))
        // Script answers here go through breakAnswer without URL-encoding. An ansIdx below 0 means
        // no script, so every index is still needed.
        val foundAnswers = iArray.map(idx => (idx, if (ansIdx >= 0) m_script.get.predefGroups(ansIdx).get(name + "_" + idx) else None)).filter(pair => pair._2.isDefined).map(idx => {
            val answer = idx._2.get
            val value = breakAnswer(answer, respNum)
            name + "_" + idx._1 + "=" + value
        }).mkString("&")
        val neededAnswers = iArray.map(idx => (idx, if (ansIdx >= 0) m_script.get.predefGroups(ansIdx).get(name + "_" + idx) else None)).filter(!_._2.isDefined).map(_._1)

        // Exclusive options are read only when max is 0. Otherwise a single Int.MinValue marks
        // "none", and the drop(1) below turns it into an empty array.
        val exIArray = if (max == 0 && exclusives.length > 0) exclusives.split(",").map(s => Integer.parseInt(s))
        else Array(Int.MinValue) // so it won't crash down below...

        val rand = getRandObj(respNum)
        // With one or no needed index, nothing is generated and only the script answers are
        // returned.
        if (neededAnswers.length > 1) {
            val randArray = randomSequence(neededAnswers.length, respNum)
            // nextInt gives 0 to n - 1, so the random branch never checks every needed box.
            val numAnswered = if (min == max) min else rand.nextInt(randArray.length)
            var checkedExc = -1
            // Exclusives that the script already answered are not among neededAnswers and are
            // dropped here.
            val neededExclusives = if (exIArray(0) == Int.MinValue) exIArray.drop(1) else exIArray.filter(a => neededAnswers.contains(a))
            val randArrayUsed = randArray.take(numAnswered)
            val randArrayNotUsed = randArray.drop(numAnswered)
            
            if (neededExclusives.length > 0)
                checkedExc = neededExclusives(rand.nextInt(neededExclusives.length))

            // The chosen exclusive wins only if it is the first option in the permutation. It is
            // then the only box set to 1, and every other needed box is 0.
            foundAnswers + (if (foundAnswers.length > 0) "&" else "") + (if (checkedExc != -1 && checkedExc == neededAnswers(randArray.head)) {
                name + "_" + checkedExc + "=1&" + randArray.tail.map(r => (r, neededAnswers(r))).map(t => name + "_" + t._2 + "=0&").mkString
            } else {
                // Otherwise the checked slice still sets any exclusive in it to 0, so no exclusive
                // is checked together with other options.
                if (neededExclusives.length > 0) (randArrayUsed.map(r => (r, if (neededExclusives.contains(neededAnswers(r))) "0" else "1")).map(t => name + "_" + neededAnswers(t._1) + "=" + t._2 + "&").mkString) +
                   (randArrayNotUsed.map(r => (r, neededAnswers(r))).map(t => name + "_" + t._2 + "=0&").mkString)
                else
                    ((randArrayUsed.map(r => (r, neededAnswers(r))).map(t => name + "_" + t._2 + "=1&").mkString) +
                     (randArrayNotUsed.map(r => (r, neededAnswers(r))).map(t => name + "_" + t._2 + "=0&").mkString))
            })
        } else foundAnswers
    }

    /**
     * Looks up key in the respondent's predefined group. If found, it uses breakAnswer; otherwise
     * it calls function, which runs only in that case. The result is always URL-encoded, so a
     * value such as "1,7" comes back as "1%2C7".
     */
    private def getScriptAnswer(ansIdx: Int, key: String, respNum: Int, function: () => String): String = {
        val value = if (m_script.isDefined && ansIdx >= 0) {
            val answer = m_script.get.predefGroups(ansIdx).get(key)
            if (answer.isDefined) breakAnswer(answer.get, respNum)
            else function()
        } else {
            function()
        }
        URLEncoder.encode(value, "UTF-8")
    }

    /**
     * None means the next getRandObj call seeds a new generator. act sets it back to None before
     * each next-page request.
     */
    @volatile var randObj: Option[Random] = None
    /**
     * Increases with each new generator, so two generators made in the same millisecond for the
     * same respondent get different seeds.
     */
    var offset = 0
    // The generator is shared until randObj is reset to None before the next page request. The
    // respondents' actors call this at once, so one of them at a time reads and replaces it.
    private def getRandObj(respNum: Int): Random = synchronized { randObj.getOrElse {
        offset += 1
        val made = new Random(respNum * System.currentTimeMillis + offset)
        randObj = Some(made)
        made
    } }

    /**
     * Generates ranking or constant-sum answers for every option listed in the settings. For each
     * option the script answer is used, or else the value func generated, or else an empty string.
     * Non-empty values are passed to the validator, which throws on an invalid one, and empty
     * values are still sent as key=.
     */
    private def consumOrRank(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int,
        func: (String, Int, Array[Int]) => (Map[Int, String], (Int) => Any)): String = {
        val optionIndices = str2IntArr(RegularExpressions.optionsList, loadTestSettings, ",")
        val (myMap, validator) = func(loadTestSettings, respNum, optionIndices)
        val answers = new StringBuilder()
        for (optionIdx <- optionIndices) {
            val key = name + "_" + optionIdx
            val value = getScriptAnswer(ansIdx, key, respNum, () => myMap.get(optionIdx).getOrElse(""))
            if (!value.isEmpty) validator(Integer.parseInt(value))
            answers.append(key + "=" + value + "&")
        }
        answers.toString
    }

    private def ranking(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        consumOrRank(loadTestSettings, name, respNum, ansIdx, doRanking _)
    }

    private def constantsum(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        consumOrRank(loadTestSettings, name, respNum, ansIdx, doConstantSum _)
    }

    /**
     * Gives distinct ranks to a random subset of options. Ranks are 1 to numToRank, or, for the
     * combo subtype, the listed option values. numToRank defaults to the number of options.
     */
    private def doRanking(varSettings: String, respNum: Int, respOptions: Array[Int]): (Map[Int, String], (Int) => Any) = {
        val tt = RegularExpressions.subtype.findFirstMatchIn(varSettings) match {
            case k: Some[scala.util.matching.Regex.Match] => k.get.group(1)
            case None => ""
        }
        val optionsArray = if (tt == "combo")
            RegularExpressions.optionsList.findFirstMatchIn(varSettings).get.group(1).replaceAll("\\|", ",").split(",").map(s => Integer.parseInt(s))
        else Array(0)
        val numToRank = RegularExpressions.numRanks.findFirstMatchIn(varSettings) match {
            case k: Some[scala.util.matching.Regex.Match] => Integer.parseInt(k.get.group(1))
            case None => respOptions.length
        }
        val randArray = randomSequence(respOptions.length, respNum)
        // The previous call has already set the shared generator, so this draws from the same one,
        // and respNum + 1 does not change the seed.
        val secRandArray = randomSequence(numToRank, respNum + 1)
        val rankingMap = MMap.empty[Int, String]
        val getRandNum = if (tt == "combo") (i: Int) => {
            optionsArray(i).toString
        } else (i: Int) => {
            (i + 1).toString
        }
        // zip stops at the shorter list. For example, 4 options with numToRank 2 give ranks to two
        // random options, and the other two have no entry.
        randArray.zip(secRandArray).foreach { case (a, b) => rankingMap += (respOptions(a) -> getRandNum(b)) }
        // For combo, the listed values are checked against 1 to numToRank like plain ranks.
        val error = (value: String) => throw new Exception(value + " is not a valid ranking value. Values must be between 1 and " + numToRank)
        val validator = (value: Int) => {
            if (value <= 0 || value > numToRank) error(value.toString) else None
        }
        (Map.empty[Int, String] ++ rankingMap, validator)
    }

    /**
     * Splits the total across the options in random order. Each option except the last draws from
     * 0 to what remains, and the last takes the remainder, so the values sum to the total. For
     * example, a total of 100 over three options might draw 37, then 20 out of the remaining 63,
     * and leave 43. respOptions must not be empty, or last throws.
     */
    private def doConstantSum(varSettings: String, respNum: Int, respOptions: Array[Int]): (Map[Int, String], (Int) => Any) = {
        val randConsum = MMap.empty[Int, String]
        var conSum = RegularExpressions.consum.findFirstMatchIn(varSettings) match {
            case s: Some[scala.util.matching.Regex.Match] => Integer.parseInt(s.get.group(1))
            case None => 0
        }
        var validatorTotal = conSum;
        val fixedTotal = conSum
        val randArray = randomSequence(respOptions.length, respNum)
        for (randIdx <- randArray.dropRight(1)) {
            val randNum = generateRandomNumber(0, conSum, respNum)
            conSum -= randNum
            randConsum += (respOptions(randIdx) -> randNum.toString)
        }
        randConsum += (respOptions(randArray.last) -> conSum.toString)
        val error = (value: String) => throw new Exception("Constant sum values do not add to " + fixedTotal)
        // Keeps a running total that persists across calls, and throws once the values seen so far
        // exceed the total.
        val validator = (value: Int) => {
            validatorTotal -= value
            if (validatorTotal < 0) error(value.toString) else None
        }
        (Map.empty[Int, String] ++ randConsum, validator)
    }

    private def doOpenEnd(loadTestSettings: String, respNum: Int): String = {
        val min = getMin(loadTestSettings)
        val max = getMax(loadTestSettings)
        generateRandomText(min, max, respNum)
    }

    /**
     * Answers each variable of a grid over the indices of the other axis: columns when the
     * direction is rows, rows otherwise. Radio variables pick one index, check variables reuse
     * prepareRandomChecks and rename its keys, and the other types produce one value per cell.
     */
    private def doGrid(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        val questDir = RegularExpressions.questDirection.findFirstMatchIn(loadTestSettings).get.group(1)
        val oppositeList = if (questDir == "rows")
            RegularExpressions.colList.findFirstMatchIn(loadTestSettings).get.group(1)
        else RegularExpressions.rowList.findFirstMatchIn(loadTestSettings).get.group(1)
        val gridVars = RegularExpressions.varsType.findFirstMatchIn(loadTestSettings).get.group(1).split(",")
        val newUrl = new StringBuilder()
        for (varSettings <- gridVars) {
            val gridType = RegularExpressions.varType.findFirstMatchIn(varSettings).get.group(1)
            val varName = RegularExpressions.nameValue.findFirstMatchIn(varSettings).get.group(1)
            val nextLine = if (gridType.equals("RadioVar")) {
                val oppositeIndices = oppositeList.split(",").map(s => Integer.parseInt(s))
                varName + "=" + getScriptAnswer(ansIdx, varName, respNum,
                    () => {
                        oppositeIndices(getRandObj(respNum).nextInt(oppositeIndices.length)).toString
                    }) + "&"
            } else if (gridType.equals("CheckVar")) {
		
		/**
		 * The keys come back as name_idx and are renamed below to this grid's input names.
		 */
		val answers = prepareRandomChecks(varSettings, name, oppositeList, respNum, ansIdx)
                if (questDir == "rows") {
                    // Script answers for these inputs then replace the generated value of the same
                    // key. quoteReplacement keeps $ and \ in an answer from being read as group
                    // references.
                    var newAnswers = answers.replaceAll(name + "_", varName + "_c")
		    if (ansIdx >= 0) {
			val hasAnswers = m_script.get.predefGroups(ansIdx).filter(pair => pair._1.startsWith(varName + "_c"))
			for ((key, answer) <- hasAnswers) {
			    newAnswers = newAnswers.replaceFirst(key + "=(.*?)&", java.util.regex.Matcher.quoteReplacement(
				key + "=" + URLEncoder.encode(breakAnswer(answer, respNum), "UTF-8") + "&"))
			}
		    }
		    newAnswers
		} else {
                    // Throws MatchError if varName does not fit gridGroup.
                    val RegularExpressions.gridGroup(newName, checkCol) = varName
		    // Keys become name_r<idx>, and each newName_r<digits> then gets "_" plus checkCol
		    // appended.
		    var newAnswers = answers.replaceAll(name + "_", name + "_r").replaceAll("(" + newName + "_r(\\d+))", "$1_" + checkCol)
		    if (ansIdx >= 0) {
			val hasAnswers = m_script.get.predefGroups(ansIdx).filter(pair => pair._1.matches(newName + "_r(\\d+)_" + checkCol))
			for ((key, answer) <- hasAnswers) {
			    newAnswers = newAnswers.replaceFirst(key + "=(.*?)&", java.util.regex.Matcher.quoteReplacement(
				key + "=" + URLEncoder.encode(breakAnswer(answer, respNum), "UTF-8") + "&"))
			}
		    }
		    newAnswers
		}
            } else {
                val min = getMin(varSettings)
                val max = getMax(varSettings)
                val oppositeIndices = oppositeList.split(",").map(s => Integer.parseInt(s))
                // Picks a per-cell answer generator and a check for each type. ComboVar draws a
                // random option per cell, and NumericVar draws min to max per cell. OpenEndVar
                // makes one text and reuses it for every cell. ConsumVar and RankVar look cells up
                // in a map built over the opposite indices. Any other type sends an empty value.
                val (getAnswer, answerCheck) = if (gridType.equals("ComboVar")) {
                    val comboOptions = RegularExpressions.optionsList.findFirstMatchIn(varSettings).get.group(1).split("\\|").map(s => Integer.parseInt(s))
                    val rand = getRandObj(respNum)
                    ((i: Int) => Some(comboOptions(rand.nextInt(comboOptions.length)).toString), (i: String) => 0)
                } else if (gridType.equals("OpenEndVar")) {
                    val openendText = doOpenEnd(varSettings, respNum)
                    ((i: Int) => Some(openendText), (i: String) => 0)
                } else if (gridType.equals("ConsumVar")) {
                    val (consumMap, validator) = doConstantSum(varSettings, respNum, oppositeIndices)
                    ((i: Int) => consumMap.get(i), (i: String) => { if (!i.isEmpty) validator(Integer.parseInt(i)) })
                } else if (gridType.equals("RankVar")) {
                    val (rankingMap, validator) = doRanking(varSettings, respNum, oppositeIndices)
                    ((i: Int) => rankingMap.get(i), (i: String) => { if (!i.isEmpty) validator(Integer.parseInt(i)) })
                } else if (gridType.equals("NumericVar")) {
                    ((i: Int) => Some(generateRandomNumber(min, max, respNum).toString), (i: String) => 0)
                } else {
                    ((i: Int) => Some(""), (i: String) => 0)
                }

                // With the rows direction, the cell name is varName_c<i>. Otherwise the first "_c"
                // gets the row inserted, so q1_c2 with i 3 becomes q1_r3_c2.
                val getInputName: Int => String = if (questDir == "rows") {
                    (i: Int) => varName + "_c" + i
                } else {
                    (i: Int) => varName.replaceFirst("_c", "_r" + i + "_c")
                }

                val cellAnswers = new StringBuilder()
                for (oppositeIdx <- oppositeIndices) {
                    val answerOpt = getAnswer(oppositeIdx)
                    val inputName = getInputName(oppositeIdx)
                    // Cells without a generated value, such as options left unranked, are left out
                    // of the request entirely, unlike in consumOrRank.
                    if (answerOpt.isDefined) {
                        val scriptAnswer = getScriptAnswer(ansIdx, inputName, respNum, () => answerOpt.get)
                        // Checks the value as sent, so a constant-sum validator accumulates across
                        // every cell of this variable.
                        answerCheck(scriptAnswer)
                        cellAnswers.append(inputName + "=" + scriptAnswer + "&")
                    }
                }
                cellAnswers.toString
            }
            newUrl.append(nextLine)
        }
        newUrl.toString
    }

    // Answers each variable of a free-format question by its type and joins the results. Unknown
    // types contribute nothing.
    private def doFreeFormat(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        val freeformatVars = RegularExpressions.varsType.findFirstMatchIn(loadTestSettings).get.group(1).split(",")
        val tempBuilder = new StringBuilder()
        for (varSettings <- freeformatVars) {
            val tt = RegularExpressions.varType.findFirstMatchIn(varSettings) match {
                case k: Some[scala.util.matching.Regex.Match] => k.get.group(1)
                case None => ""
            }
            val varName = RegularExpressions.nameValue.findFirstMatchIn(varSettings) match {
                case k: Some[scala.util.matching.Regex.Match] => k.get.group(1)
                case None => ""
            }
            val min = getMin(varSettings)
            val max = getMax(varSettings)
            val nextLine = if (tt == "CheckVar") {
                // With no count, numopts is 0 and opts is empty, and parsing it in
                // prepareRandomChecks throws NumberFormatException.
                val numopts = RegularExpressions.numOpts.findFirstMatchIn(varSettings) match {
                    case k: Some[scala.util.matching.Regex.Match] => Integer.parseInt(k.get.group(1))
                    case None => 0
                }
                // numopts 4 gives "1,2,3,4" and numopts 1 gives "1".
                val opts = if (numopts == 1) "1" else (1 to numopts).mkString(",")
                prepareRandomChecks(varSettings, varName, opts, respNum, ansIdx)
            } else if (tt == "OpenEndVar") {
                varName + "=" + getScriptAnswer(ansIdx, varName, respNum, () => doOpenEnd(varSettings, respNum)) + "&"
            } else if (tt == "RadioVar" || tt == "ComboVar" || tt == "NumericVar") {
                // The random value is drawn even when the script supplies the answer. With min and
                // max both absent, only 0 passes the range check.
                val randAnswer = generateRandomNumber(min, max, respNum).toString
                val answer = getScriptAnswer(ansIdx, varName, respNum, () => randAnswer)
                // A script answer that is not an integer throws NumberFormatException here, and
                // one out of range throws with the bounds in the message.
                if (Integer.parseInt(answer) < min || Integer.parseInt(answer) > max) {
                    throw new Exception("FreeFormat answer is invalid. Answer is " + answer + " but must be between " + min + " and " + max + ".")
                }
                varName + "=" + answer + "&"
            } else ""
            tempBuilder.append(nextLine)
        }
        tempBuilder.toString
    }

    private def maxdiff(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        doMaxDiff(loadTestSettings, name, respNum, ansIdx)
    }

    // Picks two different positions for best and worst, so the index list needs at least two
    // entries for the redraw loop to end. Script answers for name_b and name_w must be among the
    // listed indices, or an exception names the ones that are not.
    private def doMaxDiff(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        val indices = RegularExpressions.indicesType.findFirstMatchIn(loadTestSettings).get.group(1).split(",")
        val rand = getRandObj(respNum)
        val bestIdx = rand.nextInt(indices.length)
        var worstIdx = rand.nextInt(indices.length)
        while (worstIdx == bestIdx) worstIdx = rand.nextInt(indices.length)

        val randBest = indices(bestIdx)
        val randWorst = indices(worstIdx)

        val bestAnswer = getScriptAnswer(ansIdx, name + "_b", respNum, () => randBest)
        val worstAnswer = getScriptAnswer(ansIdx, name + "_w", respNum, () => randWorst)
        val bestMissing = !indices.exists(s => s == bestAnswer)
        val worstMissing = !indices.exists(s => s == worstAnswer)

        if (bestMissing && worstMissing)
            throw new Exception(bestAnswer + " and " + worstAnswer +
                " are not available answers for this maxdiff set.")
        else if (bestMissing)
            throw new Exception(bestAnswer + " is not an available answer for this maxdiff set.")
        else if (worstMissing)
            throw new Exception(worstAnswer + " is not an available answer for this maxdiff set.")

        name + "_b=" + bestAnswer + "&" + name + "_w=" + worstAnswer + "&"
    }

    // Turns "|" into "-" before matching, then picks one of the "-"-separated values. For example,
    // 1|2|3 yields 1, 2 or 3.
    private def doAcbc(loadTestSettings: String, respNum: Int): String = {
        val values = RegularExpressions.valuesList.findFirstMatchIn(loadTestSettings.replaceAll("\\|", "-")).get.group(1).split("-")
        val rand = getRandObj(respNum)
        values(rand.nextInt(values.length))
    }

    // Gives each shown design one answer keyed by its 1-based position. The value is
    // "<parity>,<design>", where the parity is that of the sum of two draws from 0 to 8. Pairs are
    // joined by "&" with no trailing one, and the comma arrives encoded as %2C.
    private def doAcbcScreener(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        val designsShown = str2IntArr(RegularExpressions.designList, loadTestSettings, ",")
        val rand = getRandObj(respNum)
        (for ((design, concept) <- designsShown.zipWithIndex) yield {
            val key = name + "_" + (concept + 1)
            val value = getScriptAnswer(ansIdx, key, respNum, () => { ((rand.nextInt(9) + rand.nextInt(9)) & 1) + "," + design })
            key + "=" + value
        }).mkString("&")
    }

    // For each attribute, finds its level list in the settings and picks one level at random.
    // Attributes with no list are skipped.
    private def doAcbcByo(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {

        val attList = str2IntArr(RegularExpressions.attList, loadTestSettings, ",")
        val rand = getRandObj(respNum)
        (for ((att, matched) <- attList.map(a => (a, RegularExpressions.regexWithFlags("lev_list_" + a + "=(.*?);", RegularExpressions.SIFlag).findFirstMatchIn(loadTestSettings))); if matched.isDefined) yield {
            val levList = matched.get.group(1).split(",")
            val key = name + "_" + att
            val value = getScriptAnswer(ansIdx, key, respNum, () => { levList(rand.nextInt(levList.length)) })
            key + "=" + value
        }).mkString("&")
    }

    private def acbc(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        name + "=" + getScriptAnswer(ansIdx, name, respNum, () => doAcbc(loadTestSettings, respNum)) + "&"
    }

    private def acbcscreener(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        doAcbcScreener(loadTestSettings, name, respNum, ansIdx)
    }

    private def acbcbyo(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        doAcbcByo(loadTestSettings, name, respNum, ansIdx)
    }

    private def freeformat(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        doFreeFormat(loadTestSettings, name, respNum, ansIdx)
    }

    private def grid(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        doGrid(loadTestSettings, name, respNum, ansIdx)
    }

    private def openend(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        name + "=" + getScriptAnswer(ansIdx, name, respNum, () => doOpenEnd(loadTestSettings, respNum)) + "&"
    }

    // The answer must be an integer within the bounds. Since absent bounds are 0, a question with
    // neither always sends name=0.
    private def numeric(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int): String = {
        val min = getMin(loadTestSettings)
        val max = getMax(loadTestSettings)
        val randAnswer = generateRandomNumber(min, max, respNum)
        val answer = getScriptAnswer(ansIdx, name, respNum, () => { randAnswer.toString })
        if (Integer.parseInt(answer) < min || Integer.parseInt(answer) > max)
            throw new Exception("Numeric answer is invalid.  Answer is " + answer + " but must be between " + min + " and " + max + ".")
        name + "=" + answer + "&"
    }

    // For the radio and combo subtypes, sends one index picked from the list, and a script answer
    // outside the list throws. The check subtype goes to prepareRandomChecks, and any other
    // subtype sends nothing. With no indices the list is one empty string, so the answer becomes
    // name=.
    private def select(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int) = {
        var tt = RegularExpressions.subType.findFirstMatchIn(loadTestSettings) match {
            case k: Some[scala.util.matching.Regex.Match] => k.get.group(1);
            case None => ""
        }
        var indices = RegularExpressions.indicesType.findFirstMatchIn(loadTestSettings) match {
            case k: Some[scala.util.matching.Regex.Match] => k.get.group(1)
            case None => ""
        }
        if (tt == "radio" || tt == "combo") {
            val iArray = indices.split(",")
            val randAnswer = iArray(getRandObj(respNum).nextInt(iArray.length))
            val answer = getScriptAnswer(ansIdx, name, respNum, () => randAnswer)
            if (!iArray.exists(_ == answer))
                throw new Exception(answer + " is not a valid answer for this select question.")
            name + "=" + answer + "&"
        } else if (tt == "check") {
            prepareRandomChecks(loadTestSettings, name, indices, respNum, ansIdx)
        } else ""
    }

    private def conjoint(loadTestSettings: String, name: String, respNum: Int, ansIdx: Int) = {
        val min = getMin(loadTestSettings)
        val max = getMax(loadTestSettings)
        // When both bounds are 0 the fallback is a double in [0, 1) rather than an integer, and the
        // answer is not held to bounds.
        val randAnswer: Any = if (min == 0 && max == 0)
            getRandObj(respNum).nextDouble() else generateRandomNumber(min, max, respNum)
        val answer = getScriptAnswer(ansIdx, name, respNum, () => { randAnswer.toString })
        // Once either bound is set, a script answer must parse as an integer within them.
        if ((min != 0 || max != 0) && (Integer.parseInt(answer) < min || Integer.parseInt(answer) > max))
            throw new Exception("Conjoint answer is invalid.  Answer is " + answer + " but must be between " + min + " and " + max + ".")
        name + "=" + answer + "&"
    }

    // Keyed by the lower-cased type read in getLoadTestAnswers. Six types share conjoint and four
    // share acbc. Lookup uses apply, so an absent key throws.
    val typeFunc = Map[String, (String, String, Int, Int) => String](
        "cva" -> conjoint _,
        "cbc" -> conjoint _,
        "acarat" -> conjoint _,
        "acaimp" -> conjoint _,
        "acapar" -> conjoint _,
        "acacal" -> conjoint _,
        "select" -> select _,
        "numeric" -> numeric _,
        "openend" -> openend _,
        "grid" -> grid _,
        "consum" -> constantsum _,
        "rank" -> ranking _,
        "freeformat" -> freeformat _,
        "maxdiff" -> maxdiff _,
        "acbcbyo" -> acbcbyo _,
        "acbcscreener" -> acbcscreener _,
        "acbcchoicetask" -> acbc _,
		"acbcunacceptables" -> acbc _,
        "acbcmusthave" -> acbc _,
		"acbccalibration" ->acbc _
	)

    // Returns a random permutation of 0 to max - 1 by sorting the indices on random keys. For
    // example, keys [0.7, 0.1, 0.4] give [1, 2, 0].
    def randomSequence(max: Int, respNum: Int) = {
        val rand: Random = getRandObj(respNum)
        val indices: List[Int] = List.range(0, max)
        val randArray: List[Double] = List.tabulate(max)(_ => rand.nextDouble)
        indices.sortWith(randArray(_) < randArray(_))
    }
}

/**
 * One simulated respondent. prefillAns selects a predefined answer group, with -1 for none, and
 * dropOut turns on random abandonment.
 */
class RespondentActor(urlLink: String, prefillAns: Int, dropOut: Boolean) extends Actor with Publisher {
    import RespondentActor._

    def this(urlLink: String, prefillAns: Int) = {
        this(urlLink, prefillAns, false)
    }

    def this(urlLink: String) = {
        this(urlLink, -1, false)
    }

    /**
     * The link up to its first "?", or the whole link if it has none. Every later request is built
     * on this base.
     */
    private val urlCiwweb = {
        val beforeQuery = ("(.*?)\\?".r).findFirstMatchIn(urlLink)
        if (beforeQuery.isDefined) beforeQuery.get.group(1) else urlLink
    }
    /**
     * Called with the page count and question count on each page. Empty never drops, Uninitialized
     * picks a page on first use, and interrupt swaps in a function that always drops.
     */
    @volatile private var shouldDrop : (Int, Int) => Boolean = if (dropOut) Uninitialized else Empty
    /**
     * Drops once the page count reaches dropOutPage.
     */
    private lazy val Initialized : (Int, Int) => Boolean = (p, i) => p >= dropOutPage
    // Picks the drop-out page on first use, then hands over to Initialized. The page lies in 3 to
    // q - 2, or is 3 when the survey has four questions or fewer, or gives no count.
    private lazy val Uninitialized : (Int, Int) => Boolean = (p, q) => {
        val rand = new Random(2111111137L * System.currentTimeMillis())
        // With 10 questions the bound is 9, so draws run 0 to 8, and the loop leaves 3 to 8.
        dropOutPage = rand.nextInt(math.max(q - 1, 4))
        while (dropOutPage <= 2) dropOutPage = rand.nextInt(math.max(q - 1, 4))
        // Replaces itself, so the page is chosen only once for this respondent.
        shouldDrop = Initialized
        Initialized(p, q)
    }
    private lazy val Empty : (Int, Int) => Boolean = (p, q) => false
    /**
     * The load-test flag is added with "&", so the link is expected to carry a query already.
     */
    private var url = new URL(urlLink + "&hid_loadtest_mode=1")
    /**
     * Lets act tell an interrupt from random drop-out when choosing which event to publish.
     */
    @volatile private var wasInterrupted = false
    /**
     * Stays at Int.MaxValue until drop-out picks a page, so Initialized cannot fire earlier.
     */
    var dropOutPage = Int.MaxValue
    /**
     * Read from each page's hidden inputs and used to seed the shared generator.
     */
    var internalRespNum = 0
    var currentPage = 0

    /**
     * Fetches the first page, follows the detected redirect if there is one, and then answers
     * pages until the page number is 0. Any failure ends in a published event rather than escaping
     * the actor.
     */
    def act() {
        // Starts at 2 and rises before each page is answered, so the first answered page counts as
        // 3. A drop-out page of 3 therefore drops on the first page.
        var pageCount = 2
        var loadTestAnswers = ""
        var numQuestions = 0
        try {
            var htmlNextPage = getURLHTML(url)
            var hidInputUrl = ""
            var firstTime = true

            // When the page matches jsDetect, the survey is requested again at the base URL plus
            // the captured path, with a leading script name removed.
            val jsDetected = RegularExpressions.jsDetect.findFirstMatchIn(htmlNextPage)
            // With a prefill group holding sys_stop, this is true when any question name in the
            // decoded hidden inputs equals that answer's raw value. Otherwise it is always false.
            val shouldStop: (String) => Boolean = if (prefillAns >= 0) {
                val stopAt = m_script.get.predefGroups(prefillAns).get("sys_stop")
                if (stopAt.isDefined) {
                    (input: String) => {
                        var found = false
                        for (matched <- RegularExpressions.questionName.findAllIn(input).matchData)
                            if (matched.group(1) == stopAt.get.rawValue) found = true
                        found
                    }
                } else (input: String) => false
            } else (input: String) => false

            if (jsDetected.isDefined) {
                url = new URL(urlCiwweb + jsDetected.get.group(1).replaceAll("""^ciwweb\.(pl|exe)""", ""))
                htmlNextPage = getURLHTML(url)
            }

            // A page with no page-number input gives 0 and is treated as the end.
            currentPage = getPageNum(htmlNextPage)
            
            while (currentPage != 0) {
                hidInputUrl = getHidInputURL(htmlNextPage)
                val decodedInputUrl = URLDecoder.decode(hidInputUrl, "UTF-8")

                pageCount += 1;
                // The respondent number must be among the hidden inputs, or .get throws. A value
                // of only non-digits gets its own message, and other non-integers throw
                // NumberFormatException below.
                val respNum = RegularExpressions.hidInput.findFirstMatchIn(decodedInputUrl).get.group(1)
                if (respNum.matches("^\\D+$")) {
                    throw new Exception("Your version of SSI Web is incompatible with the Survey Tester.  Only version 7 or newer are compatible.")
                }
                internalRespNum = Integer.parseInt(respNum)

                // Checked before any answers are made, so the stop page is never submitted.
                if (shouldStop(decodedInputUrl)) {
                    publish(RespondentActor.Dropped(this))
                    this.exit()
                }
        
                val pageAnswers = getLoadTestAnswers(htmlNextPage, internalRespNum, prefillAns)
                loadTestAnswers = pageAnswers._1
                numQuestions = pageAnswers._2
                
                // Uses the question count from this page's sys_global block, which is 0 when the
                // page has none.
                if (shouldDrop(pageCount, numQuestions)) {
                    if (wasInterrupted)
                        publish(RespondentActor.Interrupted(this))
                    else publish(RespondentActor.Dropped(this))
                    this.exit()
                }
                // Removes trailing separators from the answer fragments before the request is
                // built.
                while (loadTestAnswers.endsWith("&"))
                    loadTestAnswers = loadTestAnswers.slice(0, loadTestAnswers.length - 1)
                url = new URL(urlCiwweb + "?" + hidInputUrl + "&" + loadTestAnswers)
                // Makes the next generator call seed afresh. Because the generator is shared, this
                // also resets it for every other respondent.
                randObj = None
                htmlNextPage = getURLHTML(url)

                currentPage = getPageNum(htmlNextPage)
            }

            publish(RespondentActor.Finished(this))
        } catch {
            case e: java.io.IOException => {
                // An HTTP 500 error after the page count has passed the last known question count
                // is taken as the survey ending. String.valueOf keeps a null message from failing
                // the check.
                if (String.valueOf(e.getMessage).contains("Server returned HTTP response code: 500 for URL") && pageCount > numQuestions)
                    publish(RespondentActor.Finished(this))
                else publish(RespondentActor.NoFinish(this, e))
            }
            // Covers the exceptions thrown on purpose by the generators and validators, as well as
            // failed lookups and parses.
            case e: Exception => publish(RespondentActor.NoFinish(this, e))
        }
    }

    // The window's reactions to these events update its counters and start replacements, so they
    // run on the Swing event thread, not on the actor's.
    override def publish(e: Event) {
        scala.swing.Swing.onEDT(super.publish(e))
    }

    /**
     * Called from another thread. The drop takes effect at the next page's shouldDrop check, after
     * that page's answers are built, and is published as Interrupted.
     */
    def interrupt() {
        wasInterrupted = true
        shouldDrop = (p, q) => true
    }

}
