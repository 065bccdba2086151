// Stand-in for the IDE host's process output kinds.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

object ProcessOutputTypes {
  val STDOUT = Key<Any>("stdout")
  val STDERR = Key<Any>("stderr")
}
