/*
 * Keeps a thread-safe map from local-file URLs to semantic labels, filled either from a detected
 * label or from a caller-given string. Both public adders go through one private helper that
 * rejects a label already stored, so a label is held by at most one URL.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.indexing.shared.turbocharger.detectSemanticLabel
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service
class LabeledPathService {
  /**
   * Keys are local-file-system URLs built from the absolute path, so relative and absolute forms
   * of one path share a key.
   */
  val labeledPaths: ConcurrentHashMap<String, SemanticLabel> = ConcurrentHashMap<String, SemanticLabel>()

  fun clear() {
    labeledPaths.clear()
  }

  /**
   * When detection finds no label, nothing is stored and null is returned.
   */
  fun addAutoLabel(path: Path): SemanticLabel? {
    val semanticRoot = detectSemanticLabel(path)
    if (semanticRoot != null)
      addSemanticLabel(path, semanticRoot)
    return semanticRoot
  }

  fun addLabel(path: Path, label: String): SemanticLabel {
    val semanticLabel = SemanticLabel(label, "LABEL", null)
    addSemanticLabel(path, semanticLabel)
    return semanticLabel
  }

  private fun addSemanticLabel(path: Path, label: SemanticLabel) {
    // Throws if an equal label is already stored under any path, including this same path.
    labeledPaths.forEach { (p, l) ->
      if (label == l)
        throw Error("Duplicated label $label for paths $p and $path")
    }
    labeledPaths[VirtualFileManager.constructUrl(
        LocalFileSystem.getInstance().protocol,
        path.toAbsolutePath().toString())
    ] = label
  }

  companion object {
    fun getInstance(): LabeledPathService = service()
  }
}
