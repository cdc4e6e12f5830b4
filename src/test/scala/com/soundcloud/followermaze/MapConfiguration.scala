/*
 * A configuration read from name-value pairs, where a repeated name takes its last value.
 */
package com.soundcloud.followermaze

case class MapConfiguration(settings: (String, String)*) extends Configuration {
  override protected def config(name: String): Option[String] = settings.toMap.get(name)
}
