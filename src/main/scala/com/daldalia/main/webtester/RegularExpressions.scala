package com.daldalia.main.webtester

import java.util.regex.Pattern

import scala.util.matching.Regex

/**
 * Each key=(.*?); pattern captures up to the first semicolon after the key and is unanchored, so
 * "type=" also matches inside "vartype=". With case folding, subtype and subType match the same
 * text.
 */
object RegularExpressions {

  //i and s flags applied, for use with regexp matching
  //for use with error checking, error number is group 1, error message is group 2.
  lazy val sawtoothError: Regex = regexWithFlags("(Sawtooth Error \\# \\d+).*?\\<p\\>([^\\<]*?)\\<\\/p>", SIFlag)

  // get the values_list variable
  lazy val valuesList: Regex = regexWithFlags("values_list=(.*?);", SIFlag)

  // captures design list
  lazy val designList: Regex = regexWithFlags("design_list=(.*?);", SIFlag)

  // captures attribute list
  lazy val attList: Regex = regexWithFlags("att_list=(.*?);", SIFlag)

  // captures number of options
  lazy val numOpts: Regex = regexWithFlags("numopts=(.*?);", SIFlag)

  // captures number of option ranks
  lazy val numRanks: Regex = regexWithFlags("numranks=(.*?);", SIFlag)

  // captures Consum
  lazy val consum: Regex = regexWithFlags("consum=(.*?);", SIFlag)

  // captures optionsList
  lazy val optionsList: Regex = regexWithFlags("optionsList=(.*?);", SIFlag)

  // splits a grid group name at its first underscore
  lazy val gridGroup: Regex = regexWithFlags("^(.*?)_(.*?)$", SIFlag)

  // captures name value
  lazy val nameValue: Regex = regexWithFlags("name=(.*?);", SIFlag)

  // gets var type
  lazy val varType: Regex = regexWithFlags("vartype=(.*?);", SIFlag)

  // gets vars
  lazy val varsType: Regex = regexWithFlags("vars=\\[(.*?)\\];", SIFlag)

  // gets col list
  lazy val colList: Regex = regexWithFlags("colList=(.*?);", SIFlag)

  // gets row list
  lazy val rowList: Regex = regexWithFlags("rowList=(.*?);", SIFlag)

  // gets quest Direction
  lazy val questDirection: Regex = regexWithFlags("questDirection=(.*?);", SIFlag)

  // gets exclusive index
  lazy val exclIndicesType: Regex = regexWithFlags("exclusiveIndicies=(.*?);", SIFlag)

  // gets indicies
  lazy val indicesType: Regex = regexWithFlags("indicies=(.*?);", SIFlag)

  // gets subtype
  lazy val subtype: Regex = regexWithFlags("subtype=(.*?);", SIFlag)

  // gets subType
  lazy val subType: Regex = regexWithFlags("subType=(.*?);", SIFlag)

  // gets max
  lazy val maxType: Regex = regexWithFlags("max=(.*?);", SIFlag)

  // gets min
  lazy val minType: Regex = regexWithFlags("min=(.*?);", SIFlag)

  // gets total number of questions
  lazy val numQuestsType: Regex = regexWithFlags("num_quests=(.*?);", SIFlag)

  // for use with getting hidden inputs from the body of HTML pages:
  lazy val hiddenType: Regex = regexWithFlags("type\\s*=\\s*\"hidden\"", SIFlag)

  /**
   * Captures up to the first double quote, so single-quoted or unquoted values never match.
   */
  lazy val valueType: Regex = regexWithFlags("value\\s*=\\s*\"(.*?)\"", SIFlag)

  lazy val nameType: Regex = regexWithFlags("name\\s*=\\s*\"(.*?)\"", SIFlag)

  /**
   * Group 1 is the whole tag and group 2 its attribute text. The match ends at the first '>', even
   * one inside an attribute value.
   */
  lazy val inputType: Regex = regexWithFlags("(<input(.*?)>)", SIFlag)

  // for use with detecting load tests:
  lazy val loadTestType: Regex = regexWithFlags("type=(.*?);", SIFlag)

  /**
   * Group 1 is the whole comment and group 2 the mode text.
   */
  lazy val loadTestMode: Regex = regexWithFlags("(<!--LoadTestMode:(.*?)-->)", SIFlag)

  // for use with detecting javascript redirects:
  lazy val jsDetect: Regex = regexWithFlags("location\\.replace\\(\"(.*?)\"\\)", Pattern.CASE_INSENSITIVE)

  // detects the hid_pagenum input
  lazy val hidPageNum: Regex = regexWithFlags("name\\s*=\\s*\"hid_pagenum\"", SIFlag)

  // captures the question name from a hid_q_ field
  lazy val questionName: Regex = "hid_q_(.*?)=".r

  // for use with pulling respondentNum out of hid_input
  lazy val hidInput: Regex = ".*?hid_respnum=(.*?),.*".r

  /**
   * DOTALL lets '.' cross line breaks, so tags and scripts spread over several lines still match.
   */
  lazy val SIFlag = Pattern.DOTALL | Pattern.CASE_INSENSITIVE

  /**
   * Overriding pattern makes every match method use the flagged compile, not the flagless one
   * built from the string.
   */
  def regexWithFlags(regex: String, flags: Int): Regex = {
    val flagged = Pattern.compile(regex, flags)
    new Regex(regex) { override val pattern: Pattern = flagged }
  }

}
