package com.daldalia.main.gui

import net.java.balloontip.BalloonTip

import java.io.{File, FileWriter}

import javax.swing.event.{UndoableEditEvent, UndoableEditListener}
import javax.swing.BorderFactory

import scala.swing._
import scala.swing.event._

import java.awt.{Color, Cursor}
import java.awt.event.{FocusAdapter, FocusEvent}

import com.daldalia.main.webtester.{RespondentActor, PwdsFile, ScriptFile, StopWatch, WebPageHandler}
import RespondentActor._
import GridBagPanel._

class WebTesterGUI extends Frame with Implicits {
  private var loadTestActors: List[RespondentActor] = Nil
  private var loadTestPwds: Set[String] = Set[String]()
  private var loadTestUrl = ""
  private var randomPassGroups: List[Int] = Nil
  private var randomPassIter: Iterator[Int] = randomPassGroups.iterator
  private var randomScriptGroups: List[Int] = Nil
  private var randomScriptIter: Iterator[Int] = randomScriptGroups.iterator
  private var isRunning = false
  private var respondentsDropped, respondentsFinished, respondentsStarted = 0
  private var passwordFile: Option[PwdsFile] = None
  private var scriptFile: Option[ScriptFile] = None
  private var dropOut: Option[Int] = None
  private var simulRespondents, totalRespondents = 0
  private var tip: BalloonTip = null
  private val groupOrderSeed = 1234567891
  private val txtUrlLink: TextField = new TextField() {
    peer.getDocument.addUndoableEditListener(new UndoableEditListener() {
      def undoableEditHappened(evt: UndoableEditEvent) {
        if (text.matches("^https?://(127\\.0\\.0\\.1|localhost).*?"))
          txtTotalResp.maxlimit = Int.MaxValue
        else
          txtTotalResp.maxlimit = 500
      }
    })
  }

  // UI Elements
  private val txtTotalResp, txtSimulResp, txtDropOutRate = new IntegerTextField()
  private val txtScriptFile, txtPasswordFile = new TextField()
  private val txtLogWindow = new TextArea()
  private val btnStart = new Button("Start")
  private val btnBrowseScript, btnBrowsePassword = new Button("...")
  private val btnSaveLog = new Button("Save Log")
  private val chkNoRandomScript = new CheckBox("Disable Random Script Grouping")
  private val chkNoRandomPass = new CheckBox("Disable Random Password Grouping")
  private val filechooser = new FileChooser()
  private val lblStartedResp = new Label("0")
  private val lblDroppedResp = new Label("0")
  private val lblFinishedResp = new Label("0")
  private val lblTotalTime = new Label("00:00:00") with Publisher

  private val settingsFile = new File("lib/webTester.settings")
  private val stopWatch = new StopWatch(1000, this.btnStart)

  // Set general component properties
  txtUrlLink.preferredSize = (430, 24)
  Seq(txtTotalResp, txtSimulResp, txtDropOutRate, txtScriptFile, txtPasswordFile) foreach {
    _.preferredSize = (90, 24)
  }
  Seq(txtTotalResp, txtSimulResp, txtDropOutRate) foreach {
    _.peer.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT)
  }
  Seq(btnBrowseScript, btnBrowsePassword) foreach {
    _.preferredSize = (27, 27)
  }
  filechooser.controlButtonsAreShown = true
  filechooser.fileSelectionMode = FileChooser.SelectionMode.FilesOnly
  btnStart.icon = IconFactory.GreenCircle
  this.defaultButton = btnStart
  txtLogWindow.lineWrap = true
  txtLogWindow.editable = false
  txtLogWindow.background = Color.WHITE

  contents = new ScrollPane {
    viewportView = new GridBagPanel {

      private val optionalSettings = new GridBagPanel {

        // show a text cursor on the window while the mouse is over the optional text fields
        listenTo(txtScriptFile.mouse.moves, txtPasswordFile.mouse.moves, txtDropOutRate.mouse.moves, btnBrowseScript, btnBrowsePassword)
        reactions += {
          case e: MouseEntered => WebTesterGUI.this.peer.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
          case e: MouseExited => WebTesterGUI.this.peer.setCursor(null)
          case ButtonClicked(component) if component == btnBrowseScript =>
            if (filechooser.showOpenDialog(txtScriptFile) == FileChooser.Result.Approve)
              txtScriptFile.text = filechooser.selectedFile.getAbsolutePath
          case ButtonClicked(component) if component == btnBrowsePassword =>
            if (filechooser.showOpenDialog(txtScriptFile) == FileChooser.Result.Approve)
              txtPasswordFile.text = filechooser.selectedFile.getAbsolutePath
        }

        private var c = new Constraints
        c.anchor = Anchor.NorthEast
        c.grid = (0, 0)
        c.insets = (5, 0, 5, 5)
        add(new Label("Simultaneous Respondents"), c)

        c.anchor = Anchor.NorthWest
        c.gridwidth = 2
        c.grid = (1, 0)
        c.insets = (0, 0, 5, 5)
        add(txtSimulResp, c)

        c.anchor = Anchor.NorthEast
        c.gridwidth = 1
        c.grid = (0, 1)
        c.insets = (5, 0, 5, 5)
        add(new Label("Drop Out Rate"), c)

        c.anchor = Anchor.NorthWest
        c.gridwidth = 2
        c.grid = (1, 1)
        c.insets = (0, 0, 5, 5)
        add(txtDropOutRate, c)

        c.gridwidth = 1
        c.grid = (3, 1)
        c.insets = (5, 0, 5, 5)
        add(new Label("%"), c)

        c.anchor = Anchor.NorthEast
        c.grid = (0, 2)
        add(new Label("Script File"), c)

        c.anchor = Anchor.NorthWest
        c.fill = Fill.Horizontal
        c.weightx = 1.0
        c.gridwidth = 5
        c.grid = (1, 2)
        c.insets = (0, 0, 5, 5)
        add(txtScriptFile, c)

        c = new Constraints
        c.anchor = Anchor.NorthWest
        c.grid = (6, 2)
        c.insets = (0, 0, 5, 5)
        add(btnBrowseScript, c)

        c.gridwidth = 4
        c.grid = (1, 3)
        c.insets = (0, 0, 5, 5)
        add(chkNoRandomScript, c)

        c.anchor = Anchor.NorthEast
        c.gridwidth = 1
        c.grid = (0, 4)
        c.insets = (5, 0, 5, 5)
        add(new Label("Passwords File"), c)

        c.anchor = Anchor.NorthWest
        c.fill = Fill.Horizontal
        c.gridwidth = 5
        c.weightx = 1.0
        c.grid = (1, 4)
        c.insets = (0, 0, 5, 5)
        add(txtPasswordFile, c)

        c = new Constraints
        c.anchor = Anchor.NorthWest
        c.grid = (6, 4)
        c.insets = (0, 0, 5, 5)
        add(btnBrowsePassword, c)

        c.gridwidth = 4
        c.grid = (1, 5)
        c.insets = (0, 0, 5, 5)
        add(chkNoRandomPass, c)

        preferredSize = (629, 210)
        this.peer.setBorder(BorderFactory.createTitledBorder(null, "Optional Settings",
          javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
          javax.swing.border.TitledBorder.DEFAULT_POSITION))
      }

      private val scrLogWindow = new ScrollPane(txtLogWindow) {
        preferredSize = (628, 260)
      }

      private val timePanel = new GridBagPanel {
        private var tpc = new Constraints
        tpc.anchor = Anchor.Center

        tpc.gridwidth = 2
        tpc.grid = (0, 0)
        tpc.insets = (0, 90, 0, 5)
        add(new Label("Started:"), tpc)

        tpc.gridwidth = 1
        tpc.grid = (2, 0)
        tpc.insets = (0, 0, 0, 25)
        add(lblStartedResp, tpc)

        tpc.gridwidth = 2
        tpc.grid = (3, 0)
        tpc.insets = (0, 0, 0, 5)
        add(new Label("Dropped:"), tpc)

        tpc.gridwidth = 1
        tpc.grid = (5, 0)
        tpc.insets = (0, 0, 0, 25)
        add(lblDroppedResp, tpc)

        tpc.gridwidth = 2
        tpc.grid = (6, 0)
        tpc.insets = (0, 0, 0, 5)
        add(new Label("Finished:"), tpc)

        tpc.gridwidth = 1
        tpc.grid = (8, 0)
        tpc.insets = (0, 0, 0, 25)
        add(lblFinishedResp, tpc)

        tpc.gridwidth = 2
        tpc.grid = (9, 0)
        tpc.insets = (0, 0, 0, 5)
        add(new Label("Total Time:"), tpc)

        tpc.grid = (11, 0)
        add(lblTotalTime, tpc)
      }

      private var c = new Constraints
      c.anchor = Anchor.NorthEast
      c.grid = (0, 0)
      c.insets = (10, 5, 5, 5)
      add(new Label("Survey URL"), c)

      c.anchor = Anchor.NorthWest
      c.gridwidth = 10
      c.grid = (1, 0)
      c.insets = (5, 0, 5, 5)
      add(txtUrlLink, c)

      c.gridwidth = 1
      c.grid = (11, 0)
      c.insets = (5, 0, 5, 5)
      add(btnStart, c)

      c.anchor = Anchor.Center
      c.grid = (1, 1)
      c.insets = (0, 5, 15, 5)
      c.gridwidth = 10
      add(new Label("(e.g. http://www.yoursurvey.com/study1/study1.html)"), c)

      c.anchor = Anchor.NorthEast
      c.gridwidth = 1
      c.grid = (0, 2)
      c.insets = (5, 5, 5, 5)
      add(new Label("Total Respondents"), c)

      c.anchor = Anchor.NorthWest
      c.gridwidth = 2
      c.grid = (1, 2)
      c.insets = (0, 0, 5, 5)
      add(txtTotalResp, c)

      c.gridwidth = 12
      c.gridheight = 5
      c.weightx = 1.0
      c.grid = (0, 3)
      c.insets = (0, 5, 5, 5)
      add(optionalSettings, c)

      c.fill = Fill.Vertical
      c.weighty = 1.0
      c.grid = (0, 9)
      add(scrLogWindow, c)

      c = new Constraints
      c.anchor = Anchor.NorthWest
      c.gridwidth = 12
      c.grid = (0, 8)
      c.insets = (0, 5, 5, 5)
      add(timePanel, c)

      c = new Constraints
      c.anchor = Anchor.NorthWest
      c.grid = (0, 14)
      c.insets = (0, 0, 5, 5)
      add(btnSaveLog, c)

    }
  }

  size = (650, 665)
  peer.setLocationRelativeTo(null)
  title = "Sawtooth Software SSI Web Data Generator v0.4 Beta"
  iconImage = IconFactory.makeImage("InternetBlue-32x32.png")

  //Deserialize previous settings
  if (settingsFile.canRead)
    deserialize()
  else
    txtTotalResp.text = "1"

  //Listen for stopwatch intervals to fire
  lblTotalTime.listenTo(stopWatch)
  lblTotalTime.reactions += {
    case StopWatch.Interrupt(_, s) => {
      val hour = s / 3600
      var newS = s % 3600
      val min = newS / 60
      newS = newS % 60

      lblTotalTime.text = if (hour < 10) "0" + hour else "" + hour
      lblTotalTime.text += ":"
      lblTotalTime.text += (if (min < 10) "0" + min else min)
      lblTotalTime.text += ":"
      lblTotalTime.text += (if (newS < 10) "0" + newS else newS)
    }
  }

  listenTo(btnSaveLog, btnStart, txtLogWindow)
  reactions += {
    case ButtonClicked(component) if component == btnStart => {
      if (isRunning) {
        txtLogWindow.append("Testing Halted.\n")
        loadTestActors.foreach(x => x.interrupt())
        stopTesting()
      } else if (validateInputs())
        startTesting()
      else
        ()
    }
    case ButtonClicked(component) if component == btnSaveLog => {
      if (filechooser.showSaveDialog(txtScriptFile) == FileChooser.Result.Approve) {
        if (filechooser.selectedFile.isDirectory)
          saveLog(new File(filechooser.selectedFile.getAbsolutePath + "/output.txt"))
        else if (filechooser.selectedFile.getName.endsWith(".txt"))
          saveLog(filechooser.selectedFile)
        else
          saveLog(new File(filechooser.selectedFile.getAbsolutePath + ".txt"))
      }
    }
    case Finished(r: RespondentActor) => {
      respondentsFinished += 1
      lblFinishedResp.text = respondentsFinished + ""
      txtLogWindow.append("Respondent " + r.internalRespNum + " finished.\n")
      updateRespondents(r)
    }
    case Dropped(r: RespondentActor) => {
      respondentsDropped += 1
      lblDroppedResp.text = respondentsDropped + ""
      txtLogWindow.append("Respondent " + r.internalRespNum + " dropped out at page " + r.currentPage + ".\n")
      updateRespondents(r)
    }
    case Interrupted(r: RespondentActor) => {
      respondentsDropped += 1
      lblDroppedResp.text = respondentsDropped + ""
      txtLogWindow.append("Respondent " + r.internalRespNum + " was interrupted at page " + r.currentPage + " and unable to finish the survey.\n")
      updateRespondents(r)
    }
    case NoFinish(r: RespondentActor, ex: Exception) => {
      respondentsDropped += 1
      lblDroppedResp.text = respondentsDropped + ""
      txtLogWindow.append("Respondent " + r.internalRespNum + " terminated unexpectedly at page " + r.currentPage + ".\n"
        + ex.getMessage + "\n")
      ex.printStackTrace()
      updateRespondents(r)
    }
    case event.ValueChanged(`txtLogWindow`) => {
      txtLogWindow.caret.dot = txtLogWindow.text.length
    }
    case event.WindowClosing(e) => {
      try {
        serialize()
      } catch {
        case ex: Exception => ex.printStackTrace()
      }
      System.exit(1)
    }
  }

  private def startTesting() {
    totalRespondents = getTFString(txtTotalResp).get.toInt
    simulRespondents = getTFString(txtSimulResp) match {
      case Some(x) => x.toInt
      case None => 1
    }
    dropOut = getTFString(txtDropOutRate) match {
      case Some(x) => if (x.toInt <= 0) None else Some(100 / x.toInt)
      case None => None
    }
    scriptFile = getTFString(txtScriptFile) match {
      case Some(x) => try {
        Some(new ScriptFile(new File(x)))
      } catch {
        case ex: Exception => {
          txtLogWindow.append("Error in opening script file.\n")
          txtLogWindow.append(ex.getMessage + "\n")
          return
        }
      }
      case None => None
    }
    passwordFile = getTFString(txtPasswordFile) match {
      case Some(x) => Some(new PwdsFile(new File(x)))
      case None => None
    }

    val pwdData = passwordFile match {
      case file if passwordFile.isDefined => passwordFile.get.labels
      case _ => Map();
    }

    val pwds: Set[String] = scriptFile match {
      case file if scriptFile.isDefined => scriptFile.get.passinGroups.map(x => x.keySet)
        .foldLeft(Set[String]())(_ ++ _)
      case _ => Set[String]();
    }

    var (message, urldata) = WebPageHandler.getSurveySetupData(getTFString(txtUrlLink).get,
      Set[String]() ++ (pwdData.keySet ++ pwds))
    if (message.length > 0) {
      Dialog.showMessage(txtScriptFile, message)
      return
    }
    var url = urldata("page2").asInstanceOf[String] + "?studyname=" + urldata("studyname")
    loadTestPwds = urldata("pwds").asInstanceOf[Set[String]]
    // Try the URL to see if it can be reached
    if (WebPageHandler.tryUrl(url)) {
      RespondentActor.offset = 0
      btnStart.text = "Stop"
      btnStart.icon = IconFactory.RedCircle
      RespondentActor.script = scriptFile
      if (scriptFile.isDefined) {
        randomScriptGroups = if (chkNoRandomScript.selected) List.range(0, scriptFile.get.predefGroups.length) else
          RespondentActor.randomSequence(scriptFile.get.predefGroups.length, groupOrderSeed)
        randomScriptIter = randomScriptGroups.iterator
      }

      if (passwordFile.isDefined) {
        randomPassGroups = if (chkNoRandomPass.selected) List.range(0, passwordFile.get.values.length) else
          RespondentActor.randomSequence(passwordFile.get.values.length, groupOrderSeed)
        randomPassIter = randomPassGroups.iterator
      }
      loadTestUrl = url

      loadTestActors = List.tabulate(simulRespondents)(getActorFactory())

      respondentsStarted = simulRespondents
      respondentsFinished = 0
      respondentsDropped = 0
      lblStartedResp.text = simulRespondents + ""
      lblDroppedResp.text = "0"
      lblFinishedResp.text = "0"
      lblTotalTime.text = "00:00:00"
      txtLogWindow.text = String.format(
        "Test started at %1$te-%1$tb-%1$tY %1$tk:%1$tM:%1$tS:%1$tL\n", java.util.Calendar.getInstance())

      loadTestActors.foreach(a => {
        listenTo(a); a.start()
      })
      stopWatch.start()
      isRunning = true
    } else {
      Dialog.showMessage(txtScriptFile,
        """<html><p>The URL you have specified cannot be found or is invalid.</p><p>Please try this URL manually in the browser to make sure it is working.</p><br /><p>If you are still getting this error, try entering the URL for page 2</p><p>of your survey with the study name passed in as a valid url parameter.</p><p>See the <b>Survey URL</b> section of the help for more details.</p></html>""")
    }
  }

  private def getTFString(tf: TextField): Option[String] = {
    val str = tf.text.trim
    if (str.isEmpty) None else Some(str)
  }

  /**
   * Verifies that the settings provided by the user contain all the required information
   * and that no inputs conflict with each other.  Sets error messages if any setting is invalid.
   */
  private def validateInputs(): Boolean = {
    def toHtml(s: String): String = {
      "<html><span style=\"font-weight:bold;font-size:11px;color:red;\">%s</span></html>".format(s)
    }

    def setError(comp: TextField, msg: String): Boolean = {
      tip = (comp, toHtml(msg))
      net.java.balloontip.utils.TimingUtils.showTimedBalloon(tip, 4000)
      comp.peer.addFocusListener(new FocusAdapter() {
        override def focusLost(evt: FocusEvent) {
          tip.closeBalloon()
          evt.getComponent.removeFocusListener(this)
        }
      })
      false
    }

    val total = getTFString(txtTotalResp)
    val simul = getTFString(txtSimulResp)
    val dropr = getTFString(txtDropOutRate)
    val script = getTFString(txtScriptFile)
    val pass = getTFString(txtPasswordFile)

    if (getTFString(txtUrlLink).isEmpty)
      setError(txtUrlLink, "Please enter a url.")
    else if (total.isEmpty)
      setError(txtTotalResp, "Please enter how many to simulate.")
    else if (simul.isDefined && total.get.toInt < simul.get.toInt)
      setError(txtTotalResp, String.format("<p>Can't simulate %d respondents simultaneously</p><p>when only %d respondents will take the survey.</p>",
        (simul.get.toInt: Integer), (total.get.toInt: Integer)))
    else if (simul.isDefined && simul.get.toInt < 1)
      setError(txtSimulResp, "Can't simulate less than 1 simultaneous respondent.")
    else if (dropr.isDefined && dropr.get.toInt > 100)
      setError(txtDropOutRate, "Valid range is between 0-100.")
    else if (script.isDefined && !new File(script.get).canRead)
      setError(txtScriptFile, "The script file is either not available or is unaccessible.")
    else if (pass.isDefined && !new File(pass.get).canRead)
      setError(txtPasswordFile, "The password file is either not available or is unaccessible.")
    else
      true
  }

  /**
   * Loads settings from a file into GUI
   */
  private def deserialize() {
    val node = xml.XML.loadFile(settingsFile.getAbsolutePath)

    if ((node \ "version").text.toInt == 1) {
      txtUrlLink.text = (node \ "url").text
      txtTotalResp.text = (node \ "total").text
      txtSimulResp.text = (node \ "simultaneous").text
      txtDropOutRate.text = (node \ "dropoutrate").text
      txtScriptFile.text = (node \ "scriptfile").text
      chkNoRandomScript.selected = (node \ "norandomscript").text.toBoolean
      txtPasswordFile.text = (node \ "passwordfile").text
      chkNoRandomPass.selected = (node \ "norandompassword").text.toBoolean
      filechooser.selectedFile = new File((node \ "filechooser").text)
    }
  }

  /**
   * Saves the settings currently in the GUI, to a file
   */
  private def serialize() {
    val output = <Settings>
        <version>1</version>
        <url>{txtUrlLink.text}</url>
        <total>{txtTotalResp.text}</total>
        <simultaneous>{txtSimulResp.text}</simultaneous>
        <dropoutrate>{txtDropOutRate.text}</dropoutrate>
        <scriptfile>{txtScriptFile.text}</scriptfile>
        <norandomscript>{chkNoRandomScript.selected}</norandomscript>
        <passwordfile>{txtPasswordFile.text}</passwordfile>
        <norandompassword>{chkNoRandomPass.selected}</norandompassword>
        <filechooser>{if (filechooser.selectedFile != null) filechooser.selectedFile.getAbsolutePath else ""}</filechooser>
</Settings>

    if (!settingsFile.exists)
      settingsFile.getParentFile.mkdirs
    xml.XML.save(settingsFile.getAbsolutePath, output, "UTF-8", true, null)
  }

  /**
   * Decides which RespondentActor constructor to return, based on GUI settings
   */
  private def getActorFactory(): (Int) => RespondentActor = {
    def pwdsInfo(passwords: Array[String]): String = {
      if (!randomPassIter.hasNext) randomPassIter = randomPassGroups.iterator
      val row = passwordFile.get.values(randomPassIter.next)
      val indices = passwords.map(p => passwordFile.get.labels(p))
      passwords.zipWithIndex.foldLeft("")((a, p) => a +
        "&" + p._1 + "=" + row(indices(p._2)))
    }

    def passinInfo: (Int, String) = {
      if (!randomScriptIter.hasNext) randomScriptIter = randomScriptGroups.iterator
      val random: Int = randomScriptIter.next
      val passin = scriptFile.get.passinGroups(random)
      val filteredPwds = (loadTestPwds -- passin.keys).toArray
      val passwordString = if (passwordFile.isDefined) pwdsInfo(filteredPwds) else ""
      (random, passwordString + passin.foldLeft("")((a, p) => a +
        "&" + p._1 + "=" + p._2.rawValue))
    }

    scriptFile match {
      case script: Any if scriptFile.isDefined =>
        dropOut match {
          case rate: Any if dropOut.isDefined =>
            (i: Int) => {
              val (randInt, passin) = passinInfo
              new RespondentActor(loadTestUrl + passin, randInt, (i + 1) % dropOut.get == 0)
            }
          case _ => (i: Int) => {
            val (randInt, passin) = passinInfo
            new RespondentActor(loadTestUrl + passin, randInt)
          }
        }
      case pass: Any if passwordFile.isDefined =>
        dropOut match {
          case rate: Any if dropOut.isDefined =>
            (i: Int) => new RespondentActor(loadTestUrl + pwdsInfo(loadTestPwds.toArray), -1, (i + 1) % dropOut.get == 0)
          case _ => (i: Int) => new RespondentActor(loadTestUrl + pwdsInfo(loadTestPwds.toArray))
        }
      case _ =>
        dropOut match {
          case rate: Any if dropOut.isDefined =>
            (i: Int) => new RespondentActor(loadTestUrl, -1, (i + 1) % dropOut.get == 0)
          case _ => (i: Int) => new RespondentActor(loadTestUrl)
        }
    }
  }

  /**
   * Saves the log in the GUI, to a file
   * @param f The destination file
   */
  private def saveLog(f: File) {
    val canWriteFile: Boolean = if (!f.canWrite) {
      if (f.exists) {
        Dialog.showMessage(this.btnSaveLog, "The selected file is not writable.")
        false
      } else true
    } else {
      f.delete
    }
    if (canWriteFile) {
      f.getParentFile.mkdirs
      val fw = new FileWriter(f)
      fw.write(txtLogWindow.text)
      fw.close
    }
  }

  /**
   * Helper function for replacing a completed respondent with a new one and
   * checking to see if the test is finished.
   */
  private def updateRespondents(r: RespondentActor) {
    deafTo(r)
    loadTestActors = loadTestActors.filterNot(a => a.eq(r))
    val respondentsCompleted = respondentsFinished + respondentsDropped

    if (respondentsCompleted == totalRespondents && isRunning) {
      txtLogWindow.append("Test Finished.\n")
      stopTesting()
    } else if ((respondentsCompleted + simulRespondents) <= totalRespondents && isRunning) {
      respondentsStarted += 1
      lblStartedResp.text = respondentsStarted + ""
      val newActor = getActorFactory()(respondentsStarted - 1)
      listenTo(newActor)
      newActor.start()
      loadTestActors = loadTestActors ++ List(newActor)
    }
  }

  /**
   * Helper function to stop the test.
   */
  private def stopTesting() {
    stopWatch.stop()
    stopWatch.reset()
    btnStart.text = "Start"
    btnStart.icon = IconFactory.GreenCircle
    isRunning = false
  }
}
