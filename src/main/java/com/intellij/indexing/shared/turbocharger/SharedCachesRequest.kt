package com.intellij.indexing.shared.turbocharger

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.NlsContexts

import java.io.IOException

/**
 * Abstraction for user/UI interaction to choose from multiple sources of existing indexes
 */
internal interface SharedCachesRequest {
  /**
   * The label shown beside this source's checkbox in the chooser dialog.
   */
  val presentableString: @NlsContexts.Checkbox String

  /**
   * Implementations may replace whatever currently sits in the target paths.
   */
  @Throws(IOException::class)
  fun download(target: IsolatedPaths, progressIndicator: ProgressIndicator)
}
