/*
 * Feeds 500 status updates through the event source with a batch limit of 7, and checks that every
 * line is sent once, no batch exceeds 7 and the connection ends closed.
 */
package com.soundcloud.followermaze

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.mutable
import scala.util.Random

class EventSourceTest {
  @Test def sendsEveryEventOnceInBoundedBatchesThenCloses(): Unit = {
    // sendLine appends to the last batch and flush starts a new one, so each batch holds the lines
    // sent between flushes.
    val batches = mutable.Buffer(mutable.Buffer[String]())
    var closed = false
    val connection = new Connection {
      def readLine = ""
      def sendLine(line: String) = batches.last += line
      def flush = batches += mutable.Buffer()
      def close = closed = true
    }
    val produced = mutable.Buffer[String]()
    EventSource(new Random(1), 500, connection, MapConfiguration("maxEventSourceBatchSize" -> "7"), () => {
      val message = StatusUpdateMessage(produced.size + 1, 1)
      produced += message.line
      message
    })
    assertEquals(500, produced.size)
    assertEquals(produced.sorted, batches.flatten.sorted)
    assertTrue(batches.forall(_.size <= 7))
    assertTrue(closed)
  }
}
