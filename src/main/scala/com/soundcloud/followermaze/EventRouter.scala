/*
 * Works out which users should receive each incoming message and reports every (user, message)
 * pair through addExpectedMessage. It also keeps the shared followings map of follower to
 * followees. Follows and unfollows change that map, so calls to process must arrive in order: a
 * status update only reaches followers recorded by earlier follows.
 */
package com.soundcloud.followermaze

import scala.collection.mutable

case class EventRouter(users: List[Int],
                       followings: mutable.Map[Int, mutable.Set[Int]],
                       addExpectedMessage: (Int, Message) => Unit) {
  def process(message: Message) = message match {
    case FollowMessage(_, from, to) =>
      // Only the followee is told of a follow, and nobody is told of an unfollow.
      addExpectedMessage(to, message)
      follow(from, to)
    case UnfollowMessage(_, from, to) =>
      unfollow(from, to)
    case BroadcastMessage(_) =>
      users.foreach(addExpectedMessage(_, message))
    case PrivateMessage(_, _, to) =>
      addExpectedMessage(to, message)
    case StatusUpdateMessage(_, from) =>
      followersFor(from).foreach(addExpectedMessage(_, message))
    case UserRecommends(_, _, to, _) =>
      addExpectedMessage(to, message)
    case Garbage(_, random) =>
      // each user randomly may or may not be expected to receive the garbage
      users.foreach { user =>
        if (random.nextBoolean) {
          addExpectedMessage(user, message)
        }
      }
  }

  /**
   * Scans every entry, e.g. with {1→{5}, 2→{3}}, followersFor(5) yields 1.
   */
  private def followersFor(user: Int) = followings.filter(_._2.contains(user)).map(_._1)

  /**
   * An unknown follower gets an empty set, so an unfollow before any follow stores an empty entry
   * instead of failing.
   */
  private def followingsFor(user: Int) = followings.getOrElseUpdate(user, mutable.Set[Int]())

  private def follow(follower: Int, followee: Int) = followingsFor(follower) += followee

  private def unfollow(follower: Int, followee: Int) = followingsFor(follower) -= followee
}
