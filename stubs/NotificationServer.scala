// Stand-in for the notification server under test, which is not part of this repository. It routes
// the event source's events to the connected clients by the rules that EventRouter expects.
package stubs

import java.io.{BufferedReader, InputStreamReader}
import java.net.{InetAddress, InetSocketAddress, ServerSocket, Socket}
import java.nio.channels.ServerSocketChannel
import java.nio.charset.StandardCharsets.UTF_8

import com.soundcloud.followermaze.{EnvVarsConfiguration, Logger}

import scala.collection.mutable
import scala.util.Try

class NotificationServer(eventPort: Int, clientPort: Int) {
  private val eventListener = new ServerSocket(eventPort, 50, InetAddress.getLoopbackAddress)
  private val clientListener = ServerSocketChannel.open()
  clientListener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress, clientPort), 1024)
  clientListener.configureBlocking(false)

  private val clients = mutable.Map[Int, Socket]()

  def eventListenerPort: Int = eventListener.getLocalPort

  def clientListenerPort: Int = clientListener.socket.getLocalPort

  def run(): Unit = while (true) {
    val socket = eventListener.accept()
    Try(serve(socket))
    socket.close()
  }

  private def serve(socket: Socket): Unit = {
    val reader = new BufferedReader(new InputStreamReader(socket.getInputStream, UTF_8))
    val followers = mutable.Map[Int, mutable.Set[Int]]()
    // Events that came before a lower sequence number, until that number has been handled.
    val held = mutable.Map[Int, String]()
    var next = 1
    Iterator.continually(reader.readLine()).takeWhile(_ != null).foreach { line =>
      acceptClients()
      line.split('|') match {
        case Array(Num(sequence), _*) => held(sequence) = line
        case _ =>
      }
      while (held.contains(next)) {
        route(held.remove(next).get, followers)
        next += 1
      }
    }
    held.toSeq.sortBy(_._1).foreach { case (_, line) => route(line, followers) }
  }

  private def acceptClients(): Unit =
    Iterator.continually(clientListener.accept()).takeWhile(_ != null).foreach { channel =>
      channel.configureBlocking(true)
      val socket = channel.socket
      Try(new BufferedReader(new InputStreamReader(socket.getInputStream, UTF_8)).readLine().trim.toInt)
        .map(id => clients.put(id, socket).foreach(_.close()))
        .getOrElse(socket.close())
    }

  private def route(line: String, followers: mutable.Map[Int, mutable.Set[Int]]): Unit = line.split('|') match {
    case Array(_, "F", Num(from), Num(to)) =>
      followers.getOrElseUpdate(to, mutable.Set()) += from
      notify(to, line)
    case Array(_, "U", Num(from), Num(to)) => followers.get(to).foreach(_ -= from)
    case Array(_, "B") => clients.keys.toList.foreach(notify(_, line))
    case Array(_, "P", _, Num(to)) => notify(to, line)
    case Array(_, "UR", _, Num(to), _) => notify(to, line)
    case Array(_, "S", Num(from)) => followers.get(from).toList.flatten.foreach(notify(_, line))
    case _ =>
  }

  private def notify(user: Int, line: String): Unit = clients.get(user).foreach { socket =>
    Try(socket.getOutputStream.write(s"$line\n".getBytes(UTF_8))).getOrElse {
      clients.remove(user)
      socket.close()
    }
  }

  private object Num {
    def unapply(field: String): Option[Int] = Try(field.toInt).toOption
  }
}

object NotificationServer {
  def main(args: Array[String]): Unit = {
    val server = new NotificationServer(EnvVarsConfiguration.eventListenerPort, EnvVarsConfiguration.clientListenerPort)
    Logger.log(s"Listening for events at port ${server.eventListenerPort} and clients at ${server.clientListenerPort}")
    server.run()
  }

  /**
   * Starts a server on free ports, on a daemon thread.
   */
  def start(): NotificationServer = {
    val server = new NotificationServer(0, 0)
    val thread = new Thread(() => server.run())
    thread.setDaemon(true)
    thread.start()
    server
  }
}
