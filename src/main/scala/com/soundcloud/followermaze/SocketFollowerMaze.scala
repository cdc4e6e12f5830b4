/*
 * Wires a FollowerMaze to real TCP sockets on localhost, opening one per producer call on the
 * configured event or client port, and adapts each socket to the Connection line interface with a
 * read timeout.
 */
package com.soundcloud.followermaze

import java.io.PrintWriter
import java.net.Socket

import scala.io.BufferedSource

case class SocketFollowerMaze(configuration: Configuration) {

  /**
   * The producers are functions, so each call opens a new socket rather than reusing one.
   */
  private val maze = new FollowerMaze(
    eventConnectionProducer = () => newConnection(configuration.eventListenerPort),
    clientConnectionProducer = () => newConnection(configuration.clientListenerPort),
    configuration = configuration
  )

  val success = maze.success

  private def newConnection(port: Int): SocketConnection = {
    Logger.log(s"\t\tconnecting socket at port: $port")
    val socket = new Socket("localhost", port)
    // Reads that wait longer than the timeout in milliseconds throw instead of blocking forever.
    socket.setSoTimeout(configuration.timeout)
    SocketConnection(socket, configuration.timeout)
  }

  private case class SocketConnection(socket: Socket, timeout: Int) extends Connection {
    private val writer = new PrintWriter(socket.getOutputStream)
    private val linesIterator = new BufferedSource(socket.getInputStream).getLines()

    /**
     * Throws when the stream ends or the read times out.
     */
    def readLine: String = linesIterator.next

    /**
     * Output is buffered and reaches the socket only on flush.
     */
    def sendLine(line: String) = writer.write(s"$line\n")

    def flush = writer.flush()

    def close = {
      writer.close()
      socket.close()
    }
  }

}
