/*
 * Sends totalEvents producer-made messages over the connection from within the constructor, in
 * random-sized batches that are shuffled, flushed and then counted per message type, while a timer
 * logs the running counts; afterwards it closes the connection, cancels the timer and logs final
 * counts.
 */
package com.soundcloud.followermaze

import java.util.TimerTask

import scala.collection.immutable.TreeMap
import scala.util.Random

case class EventSource
(
  random: Random,
  totalEvents: Int,
  connection: Connection,
  configuration: Configuration,
  eventProducer: () => Message
) {

  // state

  private var eventsToSend = totalEvents
  private val maxBatchSize = configuration.maxEventSourceBatchSize
  private val total = "total"
  /**
   * TreeMap keeps the counter names sorted in log output.
   */
  private var counters = TreeMap(total -> 0)

  /**
   * Between 1 and maxBatchSize, capped by what remains: max 100 with 7 left gives at most 7.
   */
  private def randomBatchSize =
    (random.nextInt(maxBatchSize) + 1) min eventsToSend

  private def incrementCounters(messages: IndexedSeq[Message]) = {
    // Keys drop "Message" from the class name, so FollowMessage counts as "Follow".
    val counts = messages.groupBy(_.getClass.getSimpleName.replace("Message", "")).mapValues(_.size)

    incrementCount(total, counts.values.sum)

    for ((cls, count) <- counts)
      incrementCount(cls, count)
  }

  private def incrementCount(name: String, value: Int): Unit =
    counters += name -> (counters.getOrElse(name, 0) + value)

  private def logCounters = Logger.log("Sent: " + counters.mkString(", "))

  // initialize logging task
  val logTask: TimerTask = {
    Logger.logHr
    Logger.log(s"Sending $totalEvents events...")
    Timer.schedule(configuration.logInterval)(logCounters)
  }

  // run!
  while (eventsToSend > 0) {
    val messages = 0 until randomBatchSize map (_ => eventProducer())

    random.shuffle(messages).foreach(message => connection.sendLine(message.line))
    connection.flush
    incrementCounters(messages)

    // The batch never exceeds the remainder, so the loop stops at exactly zero.
    eventsToSend -= messages.size
  }

  connection.close
  // The final log follows cancel, so it reports the complete totals.
  logTask.cancel()
  logCounters
  Logger.log(s"...events sent, event source connection closed")
  Logger.logHr
}
