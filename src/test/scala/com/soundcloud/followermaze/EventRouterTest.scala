/*
 * Checks which users the router hands each message to, through a callback that records user and
 * message pairs in order.
 */
package com.soundcloud.followermaze

import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.mutable

class EventRouterTest {
  private val expected = mutable.Buffer[(Int, Message)]()
  private val router = EventRouter(List(1, 2, 3), mutable.Map(), (user, message) => expected += user -> message)

  /**
   * Clearing first means only this message's deliveries are compared, in order. Follow state
   * inside the router still carries over between calls.
   */
  private def assertExpectedBy(users: Int*)(message: Message): Unit = {
    expected.clear()
    router.process(message)
    assertEquals(users.map(_ -> message).toList, expected.toList)
  }

  @Test def followMakesFollowerExpectStatusUpdatesUntilUnfollow(): Unit = {
    assertExpectedBy()(StatusUpdateMessage(1, 2))
    assertExpectedBy(2)(FollowMessage(2, 1, 2))
    assertExpectedBy(1)(StatusUpdateMessage(3, 2))
    assertExpectedBy()(UnfollowMessage(4, 1, 2))
    assertExpectedBy()(StatusUpdateMessage(5, 2))
  }

  @Test def broadcastIsExpectedByEveryUserAndDirectMessagesByTheirTo(): Unit = {
    assertExpectedBy(1, 2, 3)(BroadcastMessage(1))
    assertExpectedBy(3)(PrivateMessage(2, 1, 3))
    // The recipient is the third field, 2, not the last one.
    assertExpectedBy(2)(UserRecommends(3, 1, 2, 3))
  }
}
