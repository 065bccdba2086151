// Stand-in for the IDE host's progress API: tasks run in the caller's thread with an indicator that nothing cancels.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

interface ProgressIndicator {
  var text: String?

  fun checkCanceled()
}

open class EmptyProgressIndicator : ProgressIndicator {
  override var text: String? = null

  override fun checkCanceled() {}
}

class ProgressManager private constructor() {
  private val current = ThreadLocal<ProgressIndicator>()

  /**
   * Always returns true with no progress dialog, unlike IntelliJ.
   */
  fun runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: Project?): Boolean {
    current.set(EmptyProgressIndicator())
    try {
      process.run()
    }
    finally {
      current.remove()
    }
    return true
  }

  fun getProgressIndicator(): ProgressIndicator = current.get() ?: EmptyProgressIndicator()

  companion object {
    private val instance = ProgressManager()

    fun getInstance(): ProgressManager = instance
  }
}
