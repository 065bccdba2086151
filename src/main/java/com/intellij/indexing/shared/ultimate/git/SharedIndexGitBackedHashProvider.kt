package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.git.SharedGitHashesService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile

class SharedIndexGitBackedHashProvider : SharedIndexHashProviderBase() {
  /**
   * Fails at construction when the service is absent, so the class loader is included in the
   * message.
   */
  private val service = ApplicationManager.getApplication().getService(SharedGitHashesService::class.java)
                        ?: throw RuntimeException("Cannot find service ${SharedGitHashesService::class.java.name} (classloader=${SharedGitHashesService::class.java.classLoader})")

  override fun <Y : Any> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y?):  Y? {
    // Null when the action returns null.
    return service.computeGitHash(file, action = action)
  }
}
