// Stand-in for the IDE host's JDK finder: the folders under /usr/lib/jvm and JAVA_HOME.
package com.intellij.openapi.projectRoots.impl

import java.io.File

class JavaHomeFinder private constructor() {
  /** The stand-in host has no configured or used JDKs to look at, so these choices change nothing. */
  fun checkUsedInstallDirs(value: Boolean): JavaHomeFinder = this

  fun checkConfiguredJdks(value: Boolean): JavaHomeFinder = this

  fun findExistingJdks(): Set<String> =
    ((File("/usr/lib/jvm").listFiles()?.map { it.path } ?: emptyList()) + listOfNotNull(System.getenv("JAVA_HOME"))).toSortedSet()

  companion object {
    fun getFinder(): JavaHomeFinder = JavaHomeFinder()
  }
}
