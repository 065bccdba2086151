package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem
import com.intellij.openapi.vfs.newvfs.persistent.FsRootDataLoader
import com.intellij.openapi.vfs.newvfs.persistent.PersistentFSImpl
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Path

/**
 * Keeps one line per root in the storage file, "id semanticUrl;url", so roots that differ in path
 * but match semantically can share children records.
 */
internal class SemanticFsRootDataLoader : FsRootDataLoader {
  override val name: String = "semantic"

  private data class SemanticRootData(val semanticUrl: String, val url: String) {
    fun convertToString(): String = "$semanticUrl;$url"

    companion object {
      /**
       * Splits at the first ';', so a ';' inside semanticUrl would move into url; a line with no
       * ';' yields the whole text for both fields.
       */
      fun fromString(rawData: String): SemanticRootData {
        return SemanticRootData(rawData.substringBefore(';'), rawData.substringAfter(';'))
      }
    }
  }

  @VisibleForTesting
  fun hasRootData(storage: Path, rootUrl: String): Boolean {
    return findRootIdInFile(storage, SemanticRootData.Companion::fromString) {
      it.url == rootUrl
    } != null
  }

  override fun loadDirectoryData(storage: Path, id: Int, path: String, fs: NewVirtualFileSystem) {
    loadData(storage, id, path, fs, LocalFileSystemRootPartitioner.getInstance()::getSemanticAddress)
  }

  override fun loadRootData(storage: Path, id: Int, path: String, fs: NewVirtualFileSystem) {
    loadData(storage, id, path, fs, LocalFileSystemRootPartitioner.getInstance()::asSemanticRoot)
  }

  override fun deleteRootRecord(storage: Path, rootId: Int) {
    deleteRecord(storage, rootId)
  }

  private fun loadData(storage: Path,
                       id: Int,
                       path: String,
                       fs: NewVirtualFileSystem,
                       toSemanticPath: (String, NewVirtualFileSystem) -> String?) {
    val url = VirtualFileManager.constructUrl(fs.protocol, path)
    val semanticPath = toSemanticPath(path, fs) ?: return
    val semanticUrl = VirtualFileManager.constructUrl(fs.protocol, semanticPath) ?: return
    if (LOG.isDebugEnabled) {
      LOG.debug("$url equals to $semanticUrl semantically")
    }
    // Returns early when the exact url is already recorded, so repeated loads never append a
    // duplicate line or move children again.
    if (hasRootData(storage, url)) {
      return
    }
    // Looked up before appending, so the new record cannot match itself; only the first matching
    // line is used.
    val similar = findRootIdInFile(storage, SemanticRootData.Companion::fromString) {
      it.semanticUrl == semanticUrl
    }

    if (LOG.isDebugEnabled) {
      LOG.debug("Appending $url as $semanticUrl to $storage")
    }
    appendRootToFile(storage, id, SemanticRootData(semanticUrl, url).convertToString())

    if (similar != null) {
      if (LOG.isDebugEnabled) {
        LOG.debug("Transferring children from ${similar.id} ${similar.data.url} to $id $url")
      }
      // Runs after the new line is written, so the children end up under id even though the older
      // record stays in the file.
      PersistentFSImpl.moveChildrenRecords(similar.id, id)
    }
  }
}
