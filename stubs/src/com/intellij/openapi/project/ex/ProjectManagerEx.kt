// Stand-in for the IDE host's project opening: the root goes into the VFS, then every project file that the
// current index folder does not list yet is "indexed" (listed and counted per extension) and reported.
package com.intellij.openapi.project.ex

import com.intellij.CacheSwitcher
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.newvfs.persistent.PersistentFSImpl
import com.intellij.util.indexing.diagnostic.ProjectIndexingHistory
import com.intellij.util.indexing.diagnostic.ProjectIndexingHistoryListener
import com.intellij.util.indexing.diagnostic.StatsPerIndexer
import com.intellij.util.io.createDirectories
import com.intellij.util.io.systemIndependentPath
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import kotlin.streams.toList

class ProjectManagerEx : ProjectManager() {
  fun openProject(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
    val root = projectStoreBaseDir.toAbsolutePath()
    PersistentFSImpl.openRoot(root.toString())

    val fileList = CacheSwitcher.indexPath.createDirectories().resolve("files.txt")
    val indexed = if (Files.exists(fileList)) Files.readAllLines(fileList).toHashSet() else HashSet()
    val added = Files.walk(root).use { files ->
      files.filter { Files.isRegularFile(it) && root.relativize(it).none { name -> name.toString() == ".git" } }
        .map { root.relativize(it).systemIndependentPath }.sorted().toList().filter(indexed::add)
    }
    Files.write(fileList, added, APPEND, CREATE)
    LOG.info("Indexed ${added.size} new files of $root")

    val counts = added.groupingBy { it.substringAfterLast('/').substringAfterLast('.', "none") }.eachCount()
    val history = ProjectIndexingHistory(counts.mapValues { StatsPerIndexer(it.value) })
    ApplicationManager.getApplication().listeners(ProjectIndexingHistoryListener::class.java).forEach { it.onFinishedIndexing(history) }
    // Returns a new Project each time, not tied to the opened root, and never null, while the IDE
    // returns the opened project or null when opening fails.
    return Project()
  }

  companion object {
    private val LOG = Logger.getInstance(ProjectManagerEx::class.java)
    private val instance = ProjectManagerEx()

    fun getInstanceEx(): ProjectManagerEx = instance
  }
}
