/*
 * Named settings with defaults, each looked up again on every call through the abstract config,
 * which EnvVarsConfiguration backs with environment variables. Values are parsed with toInt or
 * toBoolean, so a value that is set but malformed throws instead of falling back to the default.
 */
package com.soundcloud.followermaze

trait Configuration {
  def logLevel = stringConfig("logLevel", "info")
  def eventListenerPort = intConfig("eventListenerPort", 9090)
  def clientListenerPort = intConfig("clientListenerPort", 9099)
  def totalEvents = intConfig("totalEvents", 10000000)
  def concurrencyLevel = intConfig("concurrencyLevel", 100)
  /**
   * Ten users per concurrency slot, so the default 100 gives 1000.
   */
  def numberOfUsers = intConfig("numberOfUsers", concurrencyLevel * 10)
  def randomSeed = intConfig("randomSeed", 666)
  def timeout = intConfig("timeout", 20000)
  def maxEventSourceBatchSize = intConfig("maxEventSourceBatchSize", 100)
  def logInterval = intConfig("logInterval", 1000)
  def generateGarbage = booleanConfig("generateGarbageAskKelvorBeforeUsing", false)
  def generateUserRecommendsMessages = booleanConfig("generateUserRecommendsmessagesAskKelvorBeforeUsing", false)

  private def intConfig(name: String, default: Int): Int =
    config(name).map(_.toInt).getOrElse(default)

  private def stringConfig(name: String, default: String): String =
    config(name).getOrElse(default)

  private def booleanConfig(name: String, default: Boolean): Boolean =
    config(name).map(_.toBoolean).getOrElse(default)

  protected def config(name: String): Option[String]
}

object EnvVarsConfiguration extends Configuration {
  /**
   * An unset variable returns null, which Option turns into None.
   */
  override protected def config(name: String): Option[String] = Option(System.getenv(name))
}
