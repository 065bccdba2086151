/*
 * A cache request that does no work, leaving whatever isolated data the project already has; its
 * label only tells whether such data exists.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

class NoOp(projectPath: Path) : SharedCachesRequest {
  /**
   * Checked once at construction, so the label does not change if data appears or vanishes later.
   */
  private val exists: Boolean = IsolatedPaths.forProjectPath(projectPath).dataExists()

  override val presentableString: String
    get() = if (exists) {
      SharedIndexesBundle.message("existing.indexes.req.presentable.str")
    }
    else {
      SharedIndexesBundle.message("non.existing.indexes.req.presentable.str")
    }

  override fun download(target: IsolatedPaths, progressIndicator: ProgressIndicator) {
    // no operation
  }
}
