// Stand-in for the IDE host's JDK version detection: reads JAVA_VERSION from the home's `release` file.
package org.jetbrains.jps.model.java

import java.io.File

class JdkVersionDetector private constructor() {
  class JdkVersionInfo(private val version: String) {
    fun suggestedName(): String = version
  }

  fun detectJdkVersionInfo(homePath: String): JdkVersionInfo? =
    File(homePath, "release").takeIf { it.isFile }?.readLines()?.firstOrNull { it.startsWith("JAVA_VERSION=") }
      ?.let { JdkVersionInfo(it.substringAfter('=').trim('"')) }

  companion object {
    private val instance = JdkVersionDetector()

    fun getInstance(): JdkVersionDetector = instance
  }
}
