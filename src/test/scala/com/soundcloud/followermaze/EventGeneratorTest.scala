/*
 * Drives the seeded event generator through 3000 messages and checks each one against the current
 * follow state, then checks message lines and the ignore flag.
 */
package com.soundcloud.followermaze

import org.junit.Assert.{assertEquals, assertNotEquals, assertTrue}
import org.junit.Test

import scala.collection.mutable
import scala.util.Random

class EventGeneratorTest {
  private val users = (1 to 20).toList

  /**
   * The generator and the router share one followings map. Routing each message before the next is
   * generated keeps that state current, so a follow must be new and an unfollow must undo an
   * existing follow.
   */
  private def generate(garbage: Boolean, recommends: Boolean): Seq[Message] = {
    val followings = mutable.Map[Int, mutable.Set[Int]]()
    val generator = EventGenerator(new Random(1), followings, users, garbage, recommends)
    val router = EventRouter(users, followings, (_, _) => ())
    def follows(from: Int, to: Int) = followings.get(from).exists(_.contains(to))
    (1 to 3000).map { _ =>
      val message = generator.generateMessage
      message match {
        case FollowMessage(_, from, to) => assertTrue(!follows(from, to))
        case UnfollowMessage(_, from, to) => assertTrue(follows(from, to))
        case _ =>
      }
      // Each Int field after the sequence counts as a user id. Garbage yields none, and
      // UserRecommends(7, 1, 2, 3) yields 1, 2, 3. All must be known users, and the first two must
      // differ.
      val ids = message.asInstanceOf[Product].productIterator.drop(1).collect { case id: Int => id }.toList
      assertTrue(ids.forall(users.contains))
      if (ids.size > 1) assertNotEquals(ids(0), ids(1))
      router.process(message)
      message
    }
  }

  @Test def sequencesRunWithoutGapAndOptionalKindsFollowTheirFlags(): Unit = {
    for (flag <- Seq(false, true)) {
      val messages = generate(flag, flag)
      assertEquals((1 to 3000).toList, messages.map(_.sequence).toList)
      val kinds = messages.map(_.getClass).toSet
      // kinds(cls) tests set membership, so each optional kind must appear exactly when its flag
      // is on.
      assertEquals(flag, kinds(classOf[Garbage]))
      assertEquals(flag, kinds(classOf[UserRecommends]))
    }
  }

  @Test def linesJoinFieldsAndGarbageIsIgnored(): Unit = {
    assertEquals("42|F|1|2", FollowMessage(42, 1, 2).line)
    assertEquals("7|UR|1|2|3", UserRecommends(7, 1, 2, 3).line)
    assertTrue(Garbage(1, new Random(1)).shouldIgnore && !BroadcastMessage(1).shouldIgnore)
  }
}
