/*
 * Records VFS roots in a text file, one line per root in the form "<id> <semanticUrl>;<url>", and
 * links roots whose URLs differ but share a semantic address. Loading a root or directory maps its
 * path to a semantic path. If the URL is already recorded, nothing changes. Otherwise a line is
 * appended, and if an earlier record has the same semantic URL, that record's children are moved
 * under the new id. Lookups scan the file from the top and stop at the first match, while deletion
 * rewrites the whole file without the matching line.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem
import com.intellij.openapi.vfs.newvfs.persistent.FsRootDataLoader
import com.intellij.openapi.vfs.newvfs.persistent.PersistentFSImpl
import org.jetbrains.annotations.VisibleForTesting
import java.io.LineNumberReader
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption

internal class SemanticFsRootDataLoader : FsRootDataLoader {
  override val name: String = "semantic"

  /**
   * fromString splits at the first ';', so "a;b;c" gives semanticUrl "a" and url "b;c".
   */
  private data class SemanticRootData(val semanticUrl: String, val url: String) {
    fun convertToString(): String = "$semanticUrl;$url"

    companion object {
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
    // A null result means the path has no semantic form, so nothing is recorded or moved.
    val semanticPath = toSemanticPath(path, fs) ?: return
    val semanticUrl = VirtualFileManager.constructUrl(fs.protocol, semanticPath)
    if (LOG.isDebugEnabled) {
      LOG.debug("$url equals to $semanticUrl semantically")
    }
    // The check on the exact URL keeps a root that is loaded again from getting a second line.
    if (hasRootData(storage, url)) {
      return
    }
    // This search runs before the append, so it can only find an earlier record and never the line
    // written below.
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
      // Children move from the earlier root with the same semantic URL to the newly recorded id.
      PersistentFSImpl.moveChildrenRecords(similar.id, id)
    }
  }
}

internal val LOG = Logger.getInstance(SemanticFsRootDataLoader::class.java)

internal fun deleteRecord(path: Path, rootId: Int) {
  val lines = Files.readAllLines(path, Charsets.UTF_8).toMutableList()
  // Only the id before the first space is compared, so the first line with that id is removed.
  val lineNumber = lines.indexOfFirst { splitLine(it).first == rootId }
  assert(lineNumber >= 0)
  lines.removeAt(lineNumber)
  Files.write(path, lines, Charsets.UTF_8)
}

internal fun appendRootToFile(path: Path, id: Int, data: String) {
  // CREATE lets the first append make the file, and the trailing newline keeps one record per
  // line.
  Files.newOutputStream(path, StandardOpenOption.APPEND, StandardOpenOption.CREATE)
    .bufferedWriter(Charsets.UTF_8)
    .use { output ->
      output.write("$id $data\n")
    }
}

/**
 * The record carries the reader's line number after its line is read, so the first line gives 1. A
 * missing file returns null, the same as no match.
 */
internal fun <Data> findRootIdInFile(path: Path,
                                     dataConvertor: (String) -> Data,
                                     rootDataMatcher: (Data) -> Boolean): RootDataRecord<Data>? {
  try {
    return Files.newInputStream(path)
      .bufferedReader(Charsets.UTF_8)
      .let { LineNumberReader(it) }
      .use { reader ->
        reader.lineSequence()
          .map { line -> splitLine(line) }
          .map { (id, rawUrl) -> RootDataRecord(id, reader.lineNumber, dataConvertor(rawUrl)) }
          .firstOrNull { rootDataMatcher(it.data) }
      }
  } catch (ignored: NoSuchFileException) {
  }
  return null
}

/**
 * "12 x;y" gives (12, "x;y"), and a non-numeric id throws NumberFormatException from toInt.
 */
private fun splitLine(line: String): Pair<Int, String> {
  val rawId = line.substringBefore(' ')
  return Pair(rawId.toInt(), line.substringAfter(' '))
}
