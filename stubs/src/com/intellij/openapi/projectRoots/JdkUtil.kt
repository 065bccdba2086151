// Stand-in for the IDE host's JDK check: a JDK home holds bin/javac.
package com.intellij.openapi.projectRoots

import java.io.File

object JdkUtil {
  fun checkForJdk(homePath: String): Boolean = File(homePath, "bin/javac").isFile
}
