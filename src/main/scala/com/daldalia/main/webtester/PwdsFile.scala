package com.daldalia.main.webtester

import java.io.File
import io.Source

class PwdsFile(pwds : File) {
  require(pwds.exists && pwds.canRead)

  private def getPasswordData = {
    val reader = Source.fromFile(pwds)
    val lines = reader.getLines().toList 
    reader.close()
    // Maps each cleaned label to its column; a repeated label keeps the last index, and an empty
    // file fails here.
    val headerRow = Map.empty ++ (lines(0).split(",").toList.dropRight(1) //Drop last element
      map (s => s.replaceAll("\\W+", ""))
      zipWithIndex)
    val values = lines.drop(1) map (_.split(",").toList.dropRight(1) 
      map (s => s.replaceAll("\"",""))
      map (s => java.net.URLEncoder.encode(s,"UTF-8"))
      toArray)
    (headerRow,values.toArray)
  }

  val (labels, values) = getPasswordData 

}
