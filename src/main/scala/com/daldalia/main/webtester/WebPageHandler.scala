package com.daldalia.main.webtester

import java.io.IOException
import java.net.{HttpURLConnection, URL}
import scala.io.Source

/**
 * Functions for probing web pages
 */

object WebPageHandler {
  
  def tryUrl(url: String): Boolean = {
    try {
      // The flag is joined with "&", so url must already carry a query string.
      val urlconnection = (new URL(url + "&hid_loadtest_mode=1").openConnection()).asInstanceOf[HttpURLConnection]
      urlconnection.setInstanceFollowRedirects(true)
      val inputsource = Source.fromInputStream(urlconnection.getContent.asInstanceOf[java.io.InputStream])
      // read the whole response before disconnecting
      inputsource.getLines.toList
      urlconnection.disconnect()
      true
    } catch {
      // Only these two exceptions become false; any other exception propagates to the caller.
      case e: IOException => {
        e.printStackTrace()
        false
      }
      case e: NullPointerException => {
        e.printStackTrace()
        false
      }
    }
  }

  /**
   * Takes a URL string from ACA or CiW, parse it for the information we need to do a load test
   * @param url starting URL for survey
   * @param pwds set of known password field names
   * @return (error message, map of results) - map has "page2" -> URL of page 2 of the survey, "studyname" -> survey name, "pwds" -> set of password fields, or is empty on error
   */
  def getSurveySetupData(url: String, pwds: Set[String]): (String, Map[String, Any]) = {
    // appends a path segment to url; ".." strips the last segment instead
    def buildURL(url: String, actionUrl: String): String = {
      actionUrl match {
        case ".." => url.substring(0, url.lastIndexOf("/"))
        case _ => url + "/" + actionUrl
      }
    }

    val regex = "(^.+)/(.*$)".r
    // a URL with no slash is its own suffix, and is then reported as invalid below
    val urlGroups = regex.findFirstMatchIn(url)
    val baseUrl = urlGroups.map(_ group 1).getOrElse("")
    val suffix = urlGroups.map(_ group 2).getOrElse(url)
    if(suffix.startsWith("ciwweb.pl")) {
      val studyname = "studyname=([^&]+)".r.findFirstMatchIn(suffix)
      if(!studyname.isEmpty) {
        ("", Map("page2" -> (baseUrl + "/" + suffix.split("\\?")(0)), "studyname" -> studyname.get.group(1), "pwds" -> pwds))
      } else {
        ("The URL you have specified is invalid. Unable to find the study name.", Map.empty)
      }
    } else if (suffix.matches(""".+?\.html?.*$""")) {
      try {
        val urlconnection = (new URL(url).openConnection()).asInstanceOf[HttpURLConnection]
        urlconnection.setInstanceFollowRedirects(true)
        val inputsource = Source.fromInputStream(urlconnection.getContent.asInstanceOf[java.io.InputStream])
        // Lines are joined without separators so the patterns below can match across line breaks.
        val html = inputsource.getLines().mkString
        val actionUrl = """mainform.+?[aA][cC][tT][iI][oO][nN]=['"]([^'"]*)['"]""".r.findFirstMatchIn(html).get.group(1)
        val passinlink: String = actionUrl.matches("https?://.*") match {
          case true => actionUrl
          case _ => actionUrl.split("/").foldLeft(baseUrl)(buildURL(_, _))
        }
        val studyname = """hid_studyname.+?value=['"]([^'"]*)['"]""".r.findFirstMatchIn(html).get.group(1)
        // Keeps only field names found in pwds; the Set collapses duplicates.
        val passwordfields = (Set.empty[String] ++
          RegularExpressions.nameType.findAllIn(html).matchData.map(_ group 1).toList.filter(pwds(_)))
        ("", Map("page2" -> passinlink, "studyname" -> studyname, "pwds" -> passwordfields))
      } catch {
        case e: IOException => e.printStackTrace()
          ("The URL you have specified is invalid. " + e.getMessage, Map.empty)
        case _: NoSuchElementException =>
          ("The URL you have specified is invalid. Unable to find the survey's form or study name.", Map.empty)
      }
    } else {
      ("<html><p>The URL you have specified cannot be found or is invalid.</p><p>Please try this URL manually in the browser to make sure it is working.</p></html>", Map.empty)
    }
  }  
}
