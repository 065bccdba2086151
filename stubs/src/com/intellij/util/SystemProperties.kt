// Stand-in for the IDE host's system property helpers.
package com.intellij.util

object SystemProperties {
  fun getBooleanProperty(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue

  fun setProperty(key: String, value: String): String? = System.setProperty(key, value)
}
