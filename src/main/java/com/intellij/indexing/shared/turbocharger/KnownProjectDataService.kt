package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.ultimate.git.ProjectGitHelper
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import com.intellij.util.io.systemIndependentPath
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class RepositoryDataWithProjectPath(val remoteUrl: String, val pathFromRoot: String, val projectPath: String) {
  val projectLocation: Path
    get() = Path.of(projectPath)
}

/**
 * Remembers the started projects under git, one "url<TAB>path from root<TAB>project path" line each, so that
 * another clone of the same repository can copy their caches.
 */
@Service
class KnownProjectDataService {
  /**
   * This file sits beside the per-project data folders of IsolatedPaths.forProjectPath.
   */
  private val storage: Path
    get() = Path.of(PathManager.getSystemPath(), "turbocharged-projects", "known-projects.txt")

  /**
   * Synchronized keeps the read-then-append of one service instance from interleaving.
   */
  @Synchronized
  fun findSimilarProjectsAndStore(projectPath: Path): List<RepositoryDataWithProjectPath> {
    // A project with no remote, or outside git, is neither stored nor matched.
    val url = ProjectGitHelper.getRepositoryUrl(projectPath) ?: return emptyList()
    val pathFromRoot = ProjectGitHelper.getPathFromRoot(projectPath) ?: return emptyList()
    // Lines that do not split into exactly three fields are ignored.
    val known = if (Files.exists(storage)) Files.readAllLines(storage).map { it.split('\t') }.filter { it.size == 3 } else emptyList()
    val current = listOf(url, pathFromRoot, projectPath.systemIndependentPath)
    // Each triple is appended once, and the file is never rewritten.
    if (current !in known) {
      Files.createDirectories(storage.parent)
      Files.write(storage, listOf(current.joinToString("\t")), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
    // A match needs the same remote and path from root but a different project path. Projects
    // whose data folder is gone drop out of the result but stay in the file.
    return known.filter { it[0] == url && it[1] == pathFromRoot && it != current }
      .map { RepositoryDataWithProjectPath(it[0], it[1], it[2]) }
      .filter { IsolatedPaths.forProjectPath(it.projectLocation).dataExists() }
  }
}

/**
 * Labels a path inside a git work tree with a remote by "<remote url>:<path from the git root>".
 */
internal fun detectSemanticLabel(path: Path): SemanticLabel? {
  if (!ProjectGitHelper.isInsideWorkTree(path)) return null
  val url = ProjectGitHelper.getRepositoryUrl(path) ?: return null
  // The git root itself has an empty path from root, giving "<url>:".
  return SemanticLabel("$url:${ProjectGitHelper.getPathFromRoot(path).orEmpty()}", "VCS", null)
}
