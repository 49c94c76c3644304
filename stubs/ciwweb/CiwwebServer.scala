/*
 * Stand-in for the survey server's CGI (ciwweb.pl), which can't be had here. A small working HTTP
 * server over a folder of studies: it serves each study's start page, lets respondents in (checking
 * a study's passwords file), walks them through the questionnaire's pages, describes each question
 * in load-test mode, and appends each finished respondent's record to the study's data file.
 *
 * A study is a folder: questionnaire.txt (pages separated by blank lines, one settings line per
 * question, "name=...;type=...;..."), and optionally passwords.csv (header row of field names; the
 * last column is not a password field). Records go to <study>_data.txt, a line each:
 * respondent number, pass-in values and answers, separated by tabs, the last two URL-encoded.
 *
 * Start: CiwwebServer PORT STUDIES_FOLDER
 */
package ciwweb

import java.io.{File, FileWriter}
import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.util.concurrent.Executors

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}

import scala.collection.mutable.{ListBuffer, Map => MMap}
import scala.io.Source

object CiwwebServer {
  def main(args: Array[String]) {
    val server = start(args(0).toInt, new File(args(1)))
    println("Serving the studies in " + args(1) + " at http://localhost:" + server.getAddress.getPort + "/")
  }

  /** Starts serving the studies under folder on localhost; port 0 takes a free port. */
  def start(port: Int, folder: File): HttpServer = {
    val studies = folder.listFiles.filter(_.isDirectory).map(d => d.getName -> new Study(d)).toMap
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", new Cgi(studies))
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server
  }

  def encode(fields: Seq[(String, String)]): String =
    fields.map(f => f._1 + "=" + URLEncoder.encode(f._2, "UTF-8")).mkString("&")

  def decode(query: String): Seq[(String, String)] = query.split("&").toSeq.filter(_.nonEmpty).map { f =>
    val (k, v) = f.span(_ != '=')
    URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
  }
}

class Study(folder: File) {
  val name = folder.getName
  val pages: List[List[String]] = Source.fromFile(new File(folder, "questionnaire.txt")).mkString
    .split("\\n\\s*\\n").toList.map(_.split("\\n").toList.map(_.trim).filter(_.nonEmpty)).filter(_.nonEmpty)
  val questionCount = pages.map(_.length).sum
  private val passwordsFile = new File(folder, "passwords.csv")
  private val passwordLines = if (passwordsFile.exists)
    Source.fromFile(passwordsFile).getLines.toList.map(_.split(",").toList.dropRight(1).map(_.replaceAll("\"", "")))
  else Nil
  val passwordFields: List[String] = passwordLines.take(1).flatten
  private val passwordRows = passwordLines.drop(1)
  val dataFile = new File(folder, name + "_data.txt")

  def passwordsMatch(fields: Map[String, String]): Boolean =
    passwordFields.isEmpty || passwordRows.exists(row => passwordFields.zip(row).forall(p => fields.get(p._1) == Some(p._2)))

  def record(line: String) = synchronized {
    val out = new FileWriter(dataFile, true)
    try out.write(line + "\n") finally out.close()
  }
}

class Respondent(val number: Int, val passin: Seq[(String, String)], var page: Int = 0) {
  val answers = ListBuffer[(String, String)]()
}

class Cgi(studies: Map[String, Study]) extends HttpHandler {
  private val respondents = MMap[(String, Int), Respondent]()
  private var lastNumber = 0
  private val StartPage = "/([^/]+)/([^/]+)\\.html?".r
  private val RespNum = ".*hid_respnum=(\\d+),.*".r

  def handle(exchange: HttpExchange) {
    // Fields come only from the URL's query string. The request body is never read and the request
    // method is ignored, so a form posted with its fields in the body reaches this stub with no
    // fields. A script run under the CGI standard, by contrast, receives a POST body on its
    // standard input.
    val fields = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(CiwwebServer.decode)
    val (status, body) = exchange.getRequestURI.getPath match {
      case StartPage(dir, file) if dir == file && studies.contains(dir) => (200, startPage(studies(dir)))
      case path if path.endsWith("/ciwweb.pl") => (200, cgi(fields))
      case _ => (404, "<html><body><p>Not found.</p></body></html>")
    }
    val bytes = body.getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", "text/html; charset=UTF-8")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def startPage(study: Study) =
    "<html><body>\n<form name=\"mainform\" method=\"post\" action=\"cgi-bin/ciwweb.pl\">\n" +
      study.passwordFields.map(f => "<p>" + f + " <input type=\"text\" name=\"" + f + "\"></p>\n").mkString +
      hidden("hid_studyname", study.name) + "</form>\n</body></html>"

  private def hidden(name: String, value: Any) = "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">\n"

  private def error(number: Int, message: String) =
    "<html><body>\n<h3>Sawtooth Error # " + number + "</h3>\n<p>" + message + "</p>\n</body></html>"

  private def cgi(fields: Seq[(String, String)]): String = {
    val named = fields.toMap
    val loadTest = named.get("hid_loadtest_mode") == Some("1")
    named.get("hid_studyname").orElse(named.get("studyname")).flatMap(studies.get) match {
      case None => error(101, "The study could not be found.")
      case Some(study) if !named.contains("hid_pagenum") =>
        if (!study.passwordsMatch(named)) error(102, "The passwords given match no respondent of this study.")
        else {
          val number = synchronized { lastNumber += 1; lastNumber }
          val passin = fields.filterNot(f => f._1 == "studyname" || f._1 == "hid_loadtest_mode")
          synchronized { respondents((study.name, number)) = new Respondent(number, passin) }
          val next = CiwwebServer.encode(Seq("hid_studyname" -> study.name, "hid_s" -> ("hid_respnum=" + number + ","),
            "hid_pagenum" -> "0") ++ (if (loadTest) Seq("hid_loadtest_mode" -> "1") else Nil))
          "<html><head><script type=\"text/javascript\">location.replace(\"ciwweb.pl?" + next +
            "\")</script></head><body></body></html>"
        }
      case Some(study) =>
        val respondent = named.getOrElse("hid_s", "") match {
          case RespNum(n) => synchronized { respondents.get((study.name, n.toInt)) }
          case _ => None
        }
        val page = named("hid_pagenum")
        respondent match {
          case Some(r) if page == r.page.toString => answer(study, r, fields.filterNot(_._1.startsWith("hid_")), loadTest)
          case _ => error(103, "Page " + page + " is not this respondent's current page.")
        }
    }
  }

  private def answer(study: Study, r: Respondent, answers: Seq[(String, String)], loadTest: Boolean): String = {
    r.answers ++= answers
    r.page += 1
    if (r.page > study.pages.length) {
      synchronized { respondents -= ((study.name, r.number)) }
      study.record(r.number + "\t" + CiwwebServer.encode(r.passin) + "\t" + CiwwebServer.encode(r.answers))
      "<html><body><p>Thank you, the survey is complete.</p></body></html>"
    } else {
      val questions = study.pages(r.page - 1)
      "<html><body>\n<form name=\"mainform\" method=\"post\" action=\"ciwweb.pl\">\n" +
        hidden("hid_studyname", study.name) + hidden("hid_pagenum", r.page) +
        hidden("hid_s", "hid_respnum=" + r.number + ",") +
        questions.map(q => hidden("hid_q_" + "name=(.*?);".r.findFirstMatchIn(q).get.group(1), 1)).mkString +
        (if (loadTest) hidden("hid_loadtest_mode", 1) +
          "<!--LoadTestMode:name=sys_global;num_quests=" + study.questionCount + ";-->\n" +
          questions.map(q => "<!--LoadTestMode:" + q + "-->\n").mkString else "") +
        "</form>\n</body></html>"
    }
  }
}
