package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.systemIndependentPath
import java.nio.file.Path

/** The blob hashes of the files tracked at HEAD of the repository at [root], less the files modified in its work tree. */
class GitBlobSet(private val root: Path) {
  /**
   * Keys are paths relative to root with forward slashes. The map is filled only in init and
   * afterwards only read.
   */
  private val hashes = HashMap<String, String>()

  init {
    val project = ProjectManager.getInstance().defaultProject
    ProjectGitHelper.logGitBlobHashes(project, root, EmptyProgressIndicator()) { path, hash -> hashes[path] = hash }
    // Modified files lose their HEAD hash, because it no longer describes their content.
    hashes.keys.removeAll(ProjectGitHelper.logGitModifiedFiles(project, root))
  }

  /**
   * A file outside root relativizes to a "../" path and gets null, as an untracked file does.
   */
  fun getHash(file: VirtualFile): String? = hashes[root.relativize(file.toNioPath().toAbsolutePath()).systemIndependentPath]
}
