/*
 * Runs repeating tasks on one shared daemon timer thread, so slow tasks delay the others.
 */
package com.soundcloud.followermaze

import java.util.TimerTask

object Timer {

  private val _timer = new java.util.Timer(true)

  def schedule(period: Int)(f: => Unit): TimerTask = {
    val timerTask = task(f)
    // The first run comes after one full period.
    _timer.scheduleAtFixedRate(timerTask, period, period)
    timerTask
  }

  private def task(f: => Unit): TimerTask = new java.util.TimerTask {
    def run() = f
  }

}
