/*
 * Line-based text channel: read and send lines, flush output, close.
 */
package com.soundcloud.followermaze

trait Connection {
  def readLine: String
  def sendLine(line: String)
  def flush: Unit
  def close: Unit
}
