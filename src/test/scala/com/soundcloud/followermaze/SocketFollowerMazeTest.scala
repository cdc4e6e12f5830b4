/*
 * Runs the whole maze over sockets against the stub server, and checks that it fails when nothing
 * answers or a client gets an unexpected line.
 */
package com.soundcloud.followermaze

import java.net.{InetAddress, ServerSocket}

import org.junit.Assert.{assertFalse, assertTrue}
import org.junit.Test
import stubs.NotificationServer

class SocketFollowerMazeTest {
  /**
   * The ports and a concurrency level of 10 (which gives 100 users) come first, and any extra
   * settings are appended after them.
   */
  private def success(eventPort: Int, clientPort: Int, settings: (String, String)*) =
    SocketFollowerMaze(MapConfiguration(Seq("eventListenerPort" -> s"$eventPort",
      "clientListenerPort" -> s"$clientPort", "concurrencyLevel" -> "10") ++ settings: _*)).success

  @Test def allNotificationsArriveThroughTheServer(): Unit = {
    val server = NotificationServer.start()
    assertTrue(success(server.eventListenerPort, server.clientListenerPort, "totalEvents" -> "3000",
      "timeout" -> "5000", "generateGarbageAskKelvorBeforeUsing" -> "true",
      "generateUserRecommendsmessagesAskKelvorBeforeUsing" -> "true"))
  }

  @Test def aServerThatNeverAnswersFails(): Unit = {
    // This listener never accepts, so nothing reaches the clients. It serves as both ports and is
    // closed even if the assertion fails.
    val silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress)
    try assertFalse(success(silent.getLocalPort, silent.getLocalPort, "totalEvents" -> "300", "timeout" -> "500"))
    finally silent.close()
  }

  @Test def aLineThatWasNotExpectedFails(): Unit = {
    // Every client reads "0|B", a broadcast with sequence 0, which the generator never produces
    // because its sequences start at 1.
    def connection = new Connection {
      def readLine = "0|B"
      def sendLine(line: String) = ()
      def flush = ()
      def close = ()
    }
    assertFalse(FollowerMaze(() => connection, () => connection,
      MapConfiguration("totalEvents" -> "1000", "concurrencyLevel" -> "10")).success)
  }
}
