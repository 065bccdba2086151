// Stand-in for the IDE host's switch of its VFS and index storage folders.
package com.intellij

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.newvfs.persistent.PersistentFsConnectionListener
import java.nio.file.Path

object CacheSwitcher {
  private val LOG = Logger.getInstance(CacheSwitcher::class.java)
  @Volatile private var switchedVfs: Path? = null
  @Volatile private var switchedIndex: Path? = null

  /** The current VFS folder: the switched one, else `caches_dir`, else under the system path. */
  val vfsPath: Path
    get() = switchedVfs ?: Path.of(System.getProperty("caches_dir") ?: Path.of(PathManager.getSystemPath(), "caches").toString())

  /** The current index folder: the switched one, else `index_root_path`, else under the system path. */
  val indexPath: Path
    get() = switchedIndex ?: Path.of(System.getProperty("index_root_path") ?: Path.of(PathManager.getSystemPath(), "index").toString())

  /** Closes the VFS connection, moves both folders (null: back to the defaults), opens it again and runs [mainAction]. */
  fun switchIndexAndVfs(vfsPath: Path? = null, indexPath: Path? = null, reason: String, mainAction: () -> Unit = {}) {
    val listeners = ApplicationManager.getApplication().listeners(PersistentFsConnectionListener::class.java)
    listeners.forEach { it.beforeConnectionClosed() }
    switchedVfs = vfsPath
    switchedIndex = indexPath
    LOG.info("VFS at ${this.vfsPath}, index at ${this.indexPath} ($reason)")
    listeners.forEach { it.connectionOpen() }
    mainAction()
  }
}
