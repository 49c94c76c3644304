package com.daldalia.main.gui

import java.io.File
import java.nio.file.{Files, StandardCopyOption}

import javax.swing.JOptionPane

import com.sun.net.httpserver.{HttpExchange, HttpHandler}

import scala.io.Source

import WindowDriver._

/**
 * The stand-in survey server, started once in this JVM on a free localhost port, over a copy of
 * the sample studies; and the window's runs against it.
 */
object StandIn {
  val studies: File = {
    val copy = Files.createTempDirectory("studies").toFile
    for (study <- new File(System.getProperty("basedir", "."), "stubs/studies").listFiles; f <- study.listFiles
         if !f.getName.endsWith("_data.txt")) {
      new File(copy, study.getName).mkdirs()
      Files.copy(f.toPath, new File(copy, study.getName + "/" + f.getName).toPath, StandardCopyOption.REPLACE_EXISTING)
    }
    copy
  }
  val server = ciwweb.CiwwebServer.start(0, studies)

  def url(study: String) = "http://localhost:" + server.getAddress.getPort + "/" + study + "/" + study + ".html"

  /** Serves html at a path of its own on the stand-in's server; gives its URL. */
  def page(name: String, html: String): String = {
    server.createContext("/pages/" + name, new HttpHandler {
      def handle(exchange: HttpExchange) {
        val bytes = html.getBytes("UTF-8")
        exchange.getResponseHeaders.set("Content-Type", "text/html")
        exchange.sendResponseHeaders(200, bytes.length)
        exchange.getResponseBody.write(bytes)
        exchange.close()
      }
    })
    "http://localhost:" + server.getAddress.getPort + "/pages/" + name
  }

  def cgiUrl(study: String) = url(study).replace(study + ".html", "cgi-bin/ciwweb.pl?studyname=" + study)

  /** The study's records: (pass-in values in the order sent, answers) a finished respondent. */
  def records(study: String): List[(Seq[(String, String)], Map[String, String])] = {
    val file = new File(studies, study + "/" + study + "_data.txt")
    import ciwweb.CiwwebServer.decode
    if (!file.exists) Nil
    else Source.fromFile(file).getLines.toList.map(_.split("\t", -1)).map(r => (decode(r(1)), decode(r(2)).toMap))
  }

  /** Opens a window, fills it as a user would and presses Start. */
  def start(url: String, total: Int, simul: Int = 0, drop: Int = 0, script: String = "", passwords: String = "",
            inOrder: Boolean = false): WebTesterGUI = {
    val gui = onEdt(new WebTesterGUI)
    onEdt {
      gui.visible = true
      field(gui.peer, "Survey URL").setText(url)
      field(gui.peer, "Total Respondents").setText(total.toString)
      field(gui.peer, "Simultaneous Respondents").setText(if (simul > 0) simul.toString else "")
      field(gui.peer, "Drop Out Rate").setText(if (drop > 0) drop.toString else "")
      field(gui.peer, "Script File").setText(script)
      field(gui.peer, "Passwords File").setText(passwords)
      button(gui.peer, "Disable Random Script Grouping").setSelected(inOrder)
      button(gui.peer, "Disable Random Password Grouping").setSelected(inOrder)
    }
    click(button(gui.peer, "Start"))
    gui
  }

  def write(text: String): String = {
    val file = Files.createTempFile("webtester", ".txt")
    Files.write(file, text.getBytes("UTF-8"))
    file.toString
  }

  def finish(gui: WebTesterGUI): String = {
    assert(waitFor(60)(log(gui.peer).contains("Test Finished.")), log(gui.peer))
    log(gui.peer)
  }

  /** The message of the dialog the window opened, which is then closed. */
  def dialogMessage(): String = {
    val d = openDialog()
    val message = onEdt(components(d).collectFirst { case p: JOptionPane => p.getMessage.toString }.get)
    onEdt(d.dispose())
    message
  }
}
