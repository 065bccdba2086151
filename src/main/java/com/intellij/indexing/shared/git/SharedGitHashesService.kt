package com.intellij.indexing.shared.git

import com.intellij.indexing.shared.ultimate.git.GitBlobSet
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** One [GitBlobSet] per git root, built on first use. */
@Service
class SharedGitHashesService {
  private val blobSets = ConcurrentHashMap<Path, GitBlobSet>()

  /** Null for a file outside git. */
  fun <Y : Any> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y?): Y? {
    // The nearest ancestor holding `.git` wins, whether `.git` is a folder or a file. A nested
    // repository therefore uses its own root.
    val root = generateSequence(file.toNioPath().toAbsolutePath()) { it.parent }.firstOrNull { Files.exists(it.resolve(".git")) }
               ?: return null
    // Each set is built once per root. Concurrent callers for the same root wait while it is
    // built.
    return action(blobSets.computeIfAbsent(root, ::GitBlobSet), file)
  }
}
