/*
 * Downloads shared project caches from a configured URL into the target's data directory.
 * `download` works in this order: it resolves a request from the setting, waits until any needed
 * authentication has finished, and looks up a chunk for the current IDE version. It then wipes the
 * data directory, downloads the chunk there as a temporary zip, and copies each archive entry into
 * that directory. If the chunk is not found, the old data can't be removed, or the download fails,
 * it logs a warning and returns. Anything already done before that point stays as it is.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.download.SharedIndexLookup
import com.intellij.indexing.shared.download.downloadChunk
import com.intellij.indexing.shared.download.initiateAuthIfNeeded
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSetting
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSuggestion
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.concurrency.Semaphore
import com.intellij.util.io.createDirectories

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal class SharedCachesCdnRequest(private val setting: ProjectSharedIndexSetting) : SharedCachesRequest {
  override val presentableString: @NlsContexts.Checkbox String
    get() = SharedIndexesBundle.message("shared.caches.cdn.download.req.presentable.str", setting.url)

  override fun download(target: IsolatedPaths, progressIndicator: ProgressIndicator) {
    val suggestion = ProjectSharedIndexSuggestion(setting, null)
    val request = suggestion.resolveRequest(progressIndicator)

    // initiate authentication
    val semaphore = Semaphore(1)
    initiateAuthIfNeeded(listOf(Pair(suggestion, request)), progressIndicator, ApplicationManager.getApplication()) { semaphore.up() }
    ProgressIndicatorUtils.awaitWithCheckCanceled(semaphore, progressIndicator)
    val lookup = service<SharedIndexLookup>()
    val chunk = lookup.lookupSharedIndex(request, SharedIndexInfrastructureVersion.getIdeVersion(), progressIndicator)
    if (chunk == null) {
      LOG.warn("Shared project caches on ${setting.url} can not be resolved, please check #com.intellij.indexing.shared.download logs")
      return
    }
    val targetDataPath = target.dataPath

    // The old data goes first so the extracted files land in an empty directory; if removal fails,
    // nothing is downloaded at all.
    if (!FileUtil.deleteWithRenaming(targetDataPath)) {
      LOG.warn("$targetDataPath can not be removed, shared project caches download has been cancelled")
      return
    }
    Files.createDirectories(targetDataPath)

    // The name joins the chunk id with the current millis, e.g. id `abc` at 1000 gives
    // `abc_1000_temp.zip`, so each run gets a distinct file; the finally block deletes it on
    // success, early return or exception.
    val zipFile = targetDataPath.resolve("${chunk.chunkUniqueId}_${System.currentTimeMillis()}_temp.zip")
    try {
      val didDownloadChunk = downloadChunk(chunk, zipFile, null, progressIndicator)
      if (!didDownloadChunk) {
        LOG.warn("Failed to download shared project caches from ${chunk.url}, please check #com.intellij.indexing.shared.download logs")
        return
      }
      // unzip
      LOG.info("Copying $zipFile content to $targetDataPath")
      UncompressedZipFileSystem.create(zipFile).use { zipFs ->
        val targetRoot = targetDataPath.toAbsolutePath().normalize()

        Files.walkFileTree(zipFs.rootDirectory, object : SimpleFileVisitor<Path>() {
          override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            // Each entry is resolved against the normalized root; an entry like `../x` normalizes
            // outside it and one resolving to the root itself is rejected, and the thrown
            // `IOException` aborts the whole walk.
            val targetFile = targetRoot.resolve(file.toString()).normalize()
            if (!targetFile.startsWith(targetRoot) || targetFile == targetRoot) {
              throw IOException("Archive entry $file is outside of $targetDataPath")
            }
            targetFile.parent?.createDirectories()
            // No copy options are passed, so the copy fails if a file already exists at that path.
            Files.copy(file, targetFile)
            return FileVisitResult.CONTINUE
          }
        })
      }
    } finally {
      Files.deleteIfExists(zipFile)
    }
  }
}
