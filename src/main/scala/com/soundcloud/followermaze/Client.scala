/*
 * Checks that one client receives exactly the expected lines, in order. Construction sends the id
 * and starts a background loop that reads one connection line per queued message, failing on a
 * mismatch or a socket timeout. waitRemainingMessages stops that loop, then checks the leftover
 * messages and closes the connection.
 */
package com.soundcloud.followermaze

import java.net.SocketTimeoutException
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import scala.annotation.tailrec
import scala.collection.JavaConversions.collectionAsScalaIterable
import scala.concurrent.Future

case class Client(id: Int, connection: Connection) extends Worker {
  private val expectedMessagesQueue = new LinkedBlockingQueue[Message]
  @volatile private var _stop = false

  connection.sendLine(s"$id")
  connection.flush

  private val future = Future(process)

  override protected def name = s"client-$id"

  def waitRemainingMessages: Future[Unit] = {
    _stop = true
    future.map {_ =>
      Logger.debug(s"Client $id waiting for ${expectedMessagesQueue.size()} pending messages.")
      // Runs only after the loop has exited, so the two never read the connection at once.
      expectedMessagesQueue.foreach(verifyNextConnectionLine)
      Logger.debug(s"Client $id received all messages, connection closed.")
    }.andThen {
      // Runs on success or failure, so a mismatch still closes the connection.
      case _ => connection.close
    }
  }

  def addExpectedMessage(message: Message): Unit = {
    // Adding after waitRemainingMessages throws IllegalArgumentException.
    require(!_stop)
    if(!message.shouldIgnore){
      expectedMessagesQueue.put(message)
    }
  }

  @tailrec
  private def process: Unit =
    if(!_stop) {
      // poll gives null after 10 ms on an empty queue, so no line is read and the stop flag is
      // rechecked.
      Option(nextExpectedMessage).map(verifyNextConnectionLine)
      process
    }

  private def nextExpectedMessage: Message = {
    expectedMessagesQueue.poll(10, TimeUnit.MILLISECONDS)
  }

  private def verifyMessage(message: Message, line: String) =
    if (message.line != line) {
      fail(s"Client $id expected line ${message.line}, but got $line.")
    } else {
      Logger.debug(s"Client $id received line $line.")
    }

  private def verifyNextConnectionLine(message: Message) =
    try {
        verifyMessage(message, connection.readLine)
    } catch {
      case e: SocketTimeoutException =>
        fail(s"Client $id timeout while waiting messages.")
    }

  private def fail(string: String) = {
    Logger.error(string)
    throw new IllegalStateException(string)
  }
}
