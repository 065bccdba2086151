// Stand-in for the IDE host's progress utilities: a wait that checks the indicator while it waits.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.concurrency.Semaphore

object ProgressIndicatorUtils {
  fun awaitWithCheckCanceled(semaphore: Semaphore, indicator: ProgressIndicator) {
    while (!semaphore.waitFor(10)) {
      indicator.checkCanceled()
    }
  }
}
