/*
 * Models the event messages, each serialising its sequence number, type code and user ids through
 * elements into a pipe-separated line; Garbage instead emits random text and is the only one whose
 * shouldIgnore returns true.
 */
package com.soundcloud.followermaze

import scala.util.Random

sealed abstract class Message {
  // The self-type requires every subclass to be a Product, which each case class here satisfies.
  this: Product =>

  val sequence: Int

  protected def elements: List[Any]

  /**
   * For example, FollowMessage(3, 1, 2).line gives "3|F|1|2".
   */
  def line: String = elements mkString "|"

  def shouldIgnore = false
}

case class FollowMessage(sequence: Int, from: Int, to: Int)
  extends Message {
  override protected def elements = List(sequence, "F", from, to)
}

case class StatusUpdateMessage(sequence: Int, from: Int)
  extends Message {
  override protected def elements = List(sequence, "S", from)
}

case class UnfollowMessage(sequence: Int, from: Int, to: Int)
  extends Message {
  override protected def elements = List(sequence, "U", from, to)
}

case class BroadcastMessage(sequence: Int)
  extends Message  {
  override protected def elements = List(sequence, "B")
}

case class PrivateMessage(sequence: Int, from: Int, to: Int)
  extends Message  {
  override protected def elements = List(sequence, "P", from, to)
}

case class UserRecommends(sequence: Int, from: Int, to: Int, payload: Int)
  extends Message  {
  override protected def elements = List(sequence, "UR", from, to, payload)
}

// Random noise: up to four random strings, flagged to be ignored.
case class Garbage(sequence: Int, random: Random)
  extends Message {
  /**
   * The strings have length 5 and are drawn anew on every call, since elements is a def, so two
   * line calls usually differ; zero strings yields an empty line.
   */
  override protected def elements: List[Any] = List.fill(random.nextInt(5))(5) map random.nextString

  override def shouldIgnore = true
}
