/*
 * Gives each implementer a private single-thread executor as its implicit ExecutionContext, so its
 * futures run one at a time on a daemon thread named after it.
 */
package com.soundcloud.followermaze

import java.util.concurrent.{ThreadFactory, Executors}

import scala.concurrent.ExecutionContext

trait Worker {

  protected def name: String

  private val executor = Executors.newSingleThreadExecutor(factory)

  protected implicit val executionContext = ExecutionContext.fromExecutor(executor)

  private def factory = new ThreadFactory {
    def newThread(runnable: Runnable): Thread = {
      // Daemon threads do not keep the JVM alive at exit.
      val thread = Executors.defaultThreadFactory().newThread(runnable)
      thread.setDaemon(true)
      thread.setName(name)
      thread
    }
  }

}
