/*
 * Defines the common form of a cache source: a checkbox label plus a `download` into
 * `IsolatedPaths`. Around it sit helpers: two factories that return `NoOp` depending on whether a
 * project's data exists, the copy routine for copy-based sources, a chooser dialog, and
 * `runAndWait`, which blocks on `download` under modal progress.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil

import java.io.FileFilter
import java.io.IOException
import java.nio.file.Path

/**
 * Abstraction for user/UI interaction to choose from multiple sources of existing indexes
 */
internal interface SharedCachesRequest {
  val presentableString: @NlsContexts.Checkbox String

  @Throws(IOException::class)
  fun download(target: IsolatedPaths, progressIndicator: ProgressIndicator)
}

internal val LOG = Logger.getInstance(SharedCachesRequest::class.java)

/**
 * Gives `NoOp` only when data already exists and null otherwise; `createRequestIfNoData` below is
 * the exact inverse.
 */
internal fun createRequestIfDataExists(projectPath: Path): SharedCachesRequest? {
  val paths = IsolatedPaths.forProjectPath(projectPath)
  return if (paths.dataExists()) NoOp(projectPath) else null
}

internal fun createRequestIfNoData(projectPath: Path): SharedCachesRequest? {
  val paths = IsolatedPaths.forProjectPath(projectPath)
  return if (paths.dataExists()) null else NoOp(projectPath)
}

internal fun copyCaches(source: IsolatedPaths, target: IsolatedPaths, progressIndicator: ProgressIndicator) {
  FileUtil.deleteWithRenaming(target.dataPath)
  // Both filters accept every file; they are used only to show the name of each file being copied.
  FileUtil.copyDir(source.vfsPath.toFile(), target.vfsPath.toFile(), FileFilter {
    progressIndicator.text = SharedIndexesBundle.message("shared.caches.copy.req.progress.text.copying", it.name)
    true
  })
  FileUtil.copyDir(source.indexPath.toFile(), target.indexPath.toFile(), FileFilter {
    progressIndicator.text = SharedIndexesBundle.message("shared.caches.copy.req.progress.text.copying", it.name)
    true
  })
}

internal fun showDownloadRequestChooser(downloadRequests: List<SharedCachesRequest>): SharedCachesRequest {
  val dialog = ChooseSharedCachesDownloadRequestDialog(downloadRequests)
  return dialog.getSelectedRequest()
}

internal fun SharedCachesRequest.runAndWait(target: IsolatedPaths) {
  // The indicator is fetched inside the runnable, where it is the one shown by the progress
  // dialog. The call blocks until `download` returns, with cancelling disabled (`false`) and no
  // project (`null`).
  ProgressManager.getInstance().runProcessWithProgressSynchronously(Runnable {
    download(target, ProgressManager.getInstance().getProgressIndicator())
  }, SharedIndexesBundle.message("progress.title.configuring.project.caches"), false, null)
}
