/*
 * Produces random follower-protocol messages, each stamped with a sequence number that
 * generateMessage raises by one per call. One random draw picks the message kind by weighted
 * bands, and helpers pick users by number or from the followings map. Follow and unfollow picks
 * that cannot apply fall back to a fresh draw under the same number.
 */
package com.soundcloud.followermaze

import scala.util.Random

case class EventGenerator(random: Random,
                          followings: collection.Map[Int, collection.Set[Int]],
                          users: List[Int],
                          generateGarbage: Boolean,
                          generateUserRecommendsMessages: Boolean) {
  /**
   * Only generateMessage changes this, so retries within one call reuse the same number.
   */
  private var sequence = 0

  def generateMessage: Message = {
    sequence += 1
    randomMessage
  }

  /**
   * Out of 10000: x=0 is a broadcast; with garbage off, x=4700 goes to recommends if enabled, else
   * to a status update.
   */
  private def randomMessage: Message = random.nextInt(10000) match {
    case x if x < 1 ⇒ randomBroadcastMessage
    case x if x < 1500 ⇒ randomPrivateMessage
    case x if x < 3000 ⇒ randomFollowMessage
    case x if x < 4500 ⇒ randomUnfollowMessage
    case x if x < 5000 && generateGarbage ⇒ randomGarbageMessage
    case x if x < 5500 && generateUserRecommendsMessages ⇒ randomRecommendsMessage
    case _ ⇒ randomStatusUpdateMessage
  }

  private def randomRecommendsMessage: Message = {
    val (from, to) = distinctRandomUsers
    val recommendation = users(random.nextInt(users.size))
    UserRecommends(sequence, from, to, recommendation)
  }

  private def randomGarbageMessage: Message = Garbage(sequence, random)

  private def randomFollowMessage: Message = {
    val (from, to) = distinctRandomUsers
    // followings is only read here, so an existing pair triggers another draw.
    if (follows(from, to)) {
      randomMessage
    } else {
      FollowMessage(sequence, from, to)
    }
  }

  private def randomUnfollowMessage: Message = {
    randomFollowing.map {
      case (user, followee) ⇒ UnfollowMessage(sequence, user, followee)
    } getOrElse (randomMessage)
  }

  private def randomBroadcastMessage = BroadcastMessage(sequence)

  private def randomPrivateMessage = {
    val (from, to) = distinctRandomUsers
    PrivateMessage(sequence, from, to)
  }

  private def randomStatusUpdateMessage = StatusUpdateMessage(sequence, randomUser)

  private lazy val usersSize = users.size

  /**
   * Yields a number from 1 to usersSize rather than a value taken from users.
   */
  private def randomUser = random.nextInt(usersSize) + 1

  private def distinctRandomUsers: (Int, Int) = distinctRandomUsers(randomUser)

  private def randomFollowing: Option[(Int, Int)] = {
    // Returns None when nobody follows anyone, sending the caller to another draw.
    random.shuffle(followings).find(_._2.nonEmpty) map {
      case (user, followees) ⇒
        val randomFollowee = followees.toList(random.nextInt(followees.size))
        (user, randomFollowee)
    }
  }

  private def follows(user1: Int, user2: Int): Boolean = {
    followings.get(user1).map(_.contains(user2)).getOrElse(false)
  }

  // Draws random users until one differs from the given user
  private def distinctRandomUsers(user: Int): (Int, Int) = {
    Option(randomUser).filter(_ != user).map((user, _)) getOrElse distinctRandomUsers(user)
  }
}
