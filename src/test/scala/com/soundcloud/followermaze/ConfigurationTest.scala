/*
 * Checks how the configuration reads settings: defaults when nothing is set, a user count derived
 * from the concurrency level, case-insensitive true flags, and a failure on a non-numeric number.
 */
package com.soundcloud.followermaze

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class ConfigurationTest {
  @Test def unsetSettingsGiveTheDefaults(): Unit = {
    val c = MapConfiguration()
    // With nothing set, numberOfUsers is 1000, which is ten times the default concurrency level of
    // 100.
    assertEquals(("info", 9090, 9099, 10000000, 100, 1000, 666, 20000, 100, 1000, false, false),
      (c.logLevel, c.eventListenerPort, c.clientListenerPort, c.totalEvents, c.concurrencyLevel, c.numberOfUsers,
        c.randomSeed, c.timeout, c.maxEventSourceBatchSize, c.logInterval, c.generateGarbage,
        c.generateUserRecommendsMessages))
  }

  @Test def numberOfUsersFollowsConcurrencyLevelUnlessSet(): Unit = {
    assertEquals(70, MapConfiguration("concurrencyLevel" -> "7").numberOfUsers)
    // A concurrency level of 7 gives 70 users, and an explicit numberOfUsers overrides that.
    assertEquals(5, MapConfiguration("concurrencyLevel" -> "7", "numberOfUsers" -> "5").numberOfUsers)
  }

  @Test def flagsReadTrueInAnyCase(): Unit = {
    val c = MapConfiguration("generateGarbageAskKelvorBeforeUsing" -> "TRUE",
      "generateUserRecommendsmessagesAskKelvorBeforeUsing" -> "true")
    assertTrue(c.generateGarbage && c.generateUserRecommendsMessages)
  }

  @Test(expected = classOf[NumberFormatException])
  def nonNumericNumberThrows(): Unit = MapConfiguration("timeout" -> "soon").timeout
}
