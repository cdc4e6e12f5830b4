/*
 * Runs one whole test while being constructed: it logs the settings, opens the event connection,
 * connects a random subset of users as clients, then has the event source send generated events.
 * Each event is routed first to record which clients should receive it. success is true only when
 * every client's expected messages arrive.
 */
package com.soundcloud.followermaze

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Random

case class FollowerMaze(eventConnectionProducer: () => Connection,
                        clientConnectionProducer: () => Connection,
                        configuration: Configuration) {
  import scala.concurrent.ExecutionContext.Implicits.global

  Logger.logHr
  Logger.log("Starting...")
  Logger.log(s"\tevents: ${configuration.totalEvents}")
  Logger.log(s"\trandomSeed: ${configuration.randomSeed}")
  Logger.log(s"\tusers: ${configuration.numberOfUsers}")
  Logger.log(s"\tconcurrency: ${configuration.concurrencyLevel}")
  Logger.logHr

  /**
   * One seeded generator is shared by the client shuffle, the event generator and the source.
   */
  val random: Random = new Random(configuration.randomSeed)

  Logger.log("Connecting...")
  Logger.log("\tevent source")
  val eventConnection = eventConnectionProducer()

  Logger.log(s"\t${configuration.concurrencyLevel} clients")
  val users = (1 to configuration.numberOfUsers).toList
  /**
   * With 100 users and concurrency 10, ten distinct random ids get clients.
   */
  val clients: Map[Int, Client] =
    random.shuffle(users)
      .take(configuration.concurrencyLevel)
      .map(id => id -> new Client(id, clientConnectionProducer())).toMap
  Logger.logHr
  Logger.log(s"${configuration.concurrencyLevel} clients listening...")

  /**
   * Users without a connected client give None, so their messages are not tracked.
   */
  def addExpectedMessage(user: Int, message: Message) = {
    clients
      .get(user)
      .map(_.addExpectedMessage(message))
  }

  /**
   * The same mutable map is handed to both router and generator, so both see one follow state.
   */
  val followings: mutable.Map[Int, mutable.Set[Int]] = mutable.Map()
  val eventRouter = new EventRouter(users, followings, addExpectedMessage)
  val eventGenerator = new EventGenerator(
    random, followings, users,
    configuration.generateGarbage,
    configuration.generateUserRecommendsMessages)

  /**
   * Routing happens before the message is returned, so its expectations exist by the time the
   * source receives it.
   */
  def generateMessage: Message = {
    val msg = eventGenerator.generateMessage
    eventRouter.process(msg)
    msg
  }

  val start = System.currentTimeMillis()
  new EventSource(random, configuration.totalEvents, eventConnection, configuration, () => generateMessage)

  Logger.log(s"waiting for remaining clients notifications...")
  val future = Future.sequence(clients.values.map(_.waitRemainingMessages))
  /**
   * The wait has no limit of its own: a missing notification fails when the client's read
   * times out.
   */
  val success = try {
    Await.result(future, Duration.Inf)
    val seconds = (System.currentTimeMillis() - start) / 1000
    Logger.logWithHr(s"\\o/ ALL NOTIFICATIONS RECEIVED \\o/ (in $seconds seconds)")
    true
  } catch {
    case e: Exception =>
      Logger.logWithHr("\u0ca0_\u0ca0 SOMETHING WENT WRONG \u0ca0_\u0ca0")
      false
  }
}
