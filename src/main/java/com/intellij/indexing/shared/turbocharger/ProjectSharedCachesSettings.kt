package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexConfig
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexInfo
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexItem
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads `.idea/shared-caches.txt` of the project: one CDN base URL a line, blank and `#` lines skipped.
 * Null when the project has no such file.
 */
internal fun readSharedCachesSettingsDirectly(projectPath: Path): ProjectSharedIndexInfo? {
  // The file is read straight from disk.
  val settings = projectPath.resolve(".idea").resolve("shared-caches.txt")
  if (!Files.isRegularFile(settings)) return null
  // A file holding only blank or comment lines gives an empty list, not null. Lines are trimmed
  // first, so an indented "#" is a comment too.
  return ProjectSharedIndexInfo(Files.readAllLines(settings).map { it.trim() }
                                  .filter { it.isNotEmpty() && !it.startsWith("#") }
                                  .map { ProjectSharedIndexItem(ProjectSharedIndexConfig(it)) })
}

/**
 * The chunk of one project's caches: [name] is the project id.
 */
class TurbochargedChunkInfo(val name: String) {
  /**
   * Every chunk gets the same kind, so only name tells chunks apart.
   */
  val kind: String = TurbochargedSharedIndexes.kind
}
