/*
 * Offers another project's existing caches as the source: `download` derives that project's
 * isolated paths from its location and passes them to `copyCaches`, which clears the target's data
 * path and then copies the source's VFS and index directories to the target's.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.NlsContexts

internal class SharedCachesCopyRequest(private val source: RepositoryDataWithProjectPath): SharedCachesRequest {
  override val presentableString: @NlsContexts.Checkbox String
    get() = SharedIndexesBundle.message("shared.caches.copy.req.presentable.str", source.projectPath)

  override fun download(target: IsolatedPaths, progressIndicator: ProgressIndicator) {
    val sourcePath = IsolatedPaths.forProjectPath(source.projectLocation)
    copyCaches(sourcePath, target, progressIndicator)
  }
}
