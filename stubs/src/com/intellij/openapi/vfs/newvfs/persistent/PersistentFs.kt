// Stand-in for the IDE host's persistent VFS: records ("id parentId name" lines; a root has parent 0 and its path
// as name) in the current VFS folder of CacheSwitcher, the root data loaders and the connection listeners.
package com.intellij.openapi.vfs.newvfs.persistent

import com.intellij.CacheSwitcher
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem
import com.intellij.util.SystemProperties
import com.intellij.util.io.createDirectories
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.toList

data class SemanticLabel(val name: String, val type: String, val version: String?)

interface FsRootDataLoader {
  val name: String

  fun loadRootData(storage: Path, id: Int, path: String, fs: NewVirtualFileSystem)

  fun loadDirectoryData(storage: Path, id: Int, path: String, fs: NewVirtualFileSystem)

  fun deleteRootRecord(storage: Path, rootId: Int)
}

interface PersistentFsConnectionListener {
  fun beforeConnectionClosed()

  fun connectionOpen()
}

object PersistentFSImpl {
  private val LOG = Logger.getInstance(PersistentFSImpl::class.java)
  private val LOADERS = ExtensionPointName<FsRootDataLoader>("com.intellij.vfs.rootDataLoader")

  private data class Record(val id: Int, val parent: Int, val name: String)

  private fun recordsFile(): Path = CacheSwitcher.vfsPath.createDirectories().resolve("records.txt")

  private fun read(): List<Record> = recordsFile().let { file ->
    if (!Files.exists(file)) emptyList()
    else Files.readAllLines(file).map { it.split(' ', limit = 3).let { (id, parent, name) -> Record(id.toInt(), parent.toInt(), name) } }
  }

  private fun write(records: List<Record>) = Files.write(recordsFile(), records.map { "${it.id} ${it.parent} ${it.name}" })

  private fun add(parent: Int, name: String): Int {
    val records = read()
    val id = (records.maxOfOrNull { it.id } ?: 0) + 1
    write(records + Record(id, parent, name))
    return id
  }

  /**
   * Finds or adds the root record, hands it to the root data loaders (when `idea.fs.roots.data.loader` is on),
   * and records the root's children when it has none yet, handing child folders to the loaders as well.
   */
  @Synchronized
  fun openRoot(path: String, fs: NewVirtualFileSystem = LocalFileSystem.getInstance()): Int {
    val id = read().find { it.parent == 0 && it.name == path }?.id ?: add(0, path)
    val loaders = if (SystemProperties.getBooleanProperty("idea.fs.roots.data.loader", false)) LOADERS.extensionList else emptyList()
    loaders.forEach { it.loadRootData(storage(it), id, path, fs) }
    if (read().none { it.parent == id }) {
      Files.list(Path.of(path)).use { it.sorted().toList() }.forEach { child ->
        val childId = add(id, child.fileName.toString())
        if (Files.isDirectory(child)) loaders.forEach { it.loadDirectoryData(storage(it), childId, child.toString(), fs) }
      }
    }
    return id
  }

  @Synchronized
  fun moveChildrenRecords(fromParent: Int, toParent: Int) {
    val records = read()
    write(records.map { if (it.parent == fromParent) it.copy(parent = toParent) else it })
    LOG.info("Moved ${records.count { it.parent == fromParent }} children records from $fromParent to $toParent")
  }

  private fun storage(loader: FsRootDataLoader): Path = CacheSwitcher.vfsPath.resolve("roots.${loader.name}")
}
