/*
 * A cache request that copies caches from a fixed on-disk directory, read with the bare data
 * layout, into the project's isolated paths.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

class SharedCachesBareCopyRequest(private val forcedIndexWithVfs: Path) : SharedCachesRequest {
  override val presentableString: String
    get() = SharedIndexesBundle.message("shared.caches.copy.req.presentable.str", forcedIndexWithVfs)

  override fun download(target: IsolatedPaths, progressIndicator: ProgressIndicator) {
    // The source directory is wrapped as bare data paths, while the target keeps the per-project
    // layout.
    copyCaches(IsolatedPaths.forBareDataPath(forcedIndexWithVfs), target, progressIndicator)
  }
}
