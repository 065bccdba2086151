/*
 * Lets callers compute a value for a file from the GitBlobSet of its repository, with null allowed
 * as the result.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.vfs.VirtualFile

abstract class SharedIndexHashProviderBase {
  abstract fun <Y : Any> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y?): Y?
}
