/*
 * Starts one socket-based run, configured by EnvVarsConfiguration, when the program launches.
 */
package com.soundcloud.followermaze

object Main extends App {
  new SocketFollowerMaze(EnvVarsConfiguration)
}
