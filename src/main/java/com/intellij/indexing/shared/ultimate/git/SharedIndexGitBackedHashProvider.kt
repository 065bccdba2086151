/*
 * Answers git-hash requests for the shared-index base provider by passing each file and action
 * straight through to SharedGitHashesService.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.git.SharedGitHashesService
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile

class SharedIndexGitBackedHashProvider : SharedIndexHashProviderBase() {
  /**
   * Looked up once at construction, so every call reuses this instance.
   */
  private val service: SharedGitHashesService = service()

  override fun <Y : Any> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y?):  Y? {
    return service.computeGitHash(file, action = action)
  }
}
