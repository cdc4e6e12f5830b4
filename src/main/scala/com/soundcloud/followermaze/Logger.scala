/*
 * Writes timestamped, level-tagged lines to standard output; debug lines appear only when the
 * configured level is debug.
 */
package com.soundcloud.followermaze

import java.util.Date

object Logger {
  val logLevel: String = EnvVarsConfiguration.logLevel.toLowerCase

  def log(s: Any) = pln("INFO", s)

  def error(s: Any) = pln("ERROR", s)

  /**
   * The comparison ignores case because logLevel is lowercased.
   */
  def debug(s: Any) = if (logLevel == "debug") pln("DEBUG", s)

  def logHr = log("========================================================")

  def logWithHr(s: Any) = {
    logHr
    log(s)
    logHr
  }

  /**
   * Each line reads: Date toString, a space, the bracketed level, a space, then the payload's
   * string form.
   */
  private def pln(level: String, payload: Any) =
    println(new Date().toString + " [" + level + "] " + payload)
}
