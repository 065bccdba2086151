/*
 * Holds the settings for a turbocharged run: one method sets a fixed group of system properties,
 * another clears the same seven keys, and `setProjectLabel` attaches a semantic label to a project
 * path. Clearing removes the keys rather than restoring any values they held before, so the set
 * call must be paired with the clear.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.turbocharger.vfs.LabeledPathService
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import com.intellij.util.SystemProperties

import java.nio.file.Path

object TurbochargedSharedIndexes {
  const val kind = "project-turbocharged"

  fun setupVfsConfigurationProperties() {
    SystemProperties.setProperty("intellij.disable.shared.indexes", "true")
    SystemProperties.setProperty("shared.indexes.download", "false")
    SystemProperties.setProperty("intellij.hash.as.local.file.timestamp", "true")
    SystemProperties.setProperty("idea.fs.roots.data.loader", "true")
    SystemProperties.setProperty("zip.handler.uses.crc.instead.of.timestamp", "true")
    SystemProperties.setProperty("idea.bytebuffers.use.native.byte.order", "false")
    SystemProperties.setProperty("idea.trust.all.projects", "true")
  }

  fun clearVfsConfigurationProperties() {
    System.clearProperty("intellij.disable.shared.indexes")
    System.clearProperty("shared.indexes.download")
    System.clearProperty("intellij.hash.as.local.file.timestamp")
    System.clearProperty("idea.fs.roots.data.loader")
    System.clearProperty("zip.handler.uses.crc.instead.of.timestamp")
    System.clearProperty("idea.bytebuffers.use.native.byte.order")
    System.clearProperty("idea.trust.all.projects")
  }

  /**
   * An automatic label wins; `defaultLabel` is used only when `addAutoLabel` returns null, and the
   * result is null when both are absent.
   */
  fun setProjectLabel(projectPath: Path, defaultLabel: String?): SemanticLabel? =
    LabeledPathService.getInstance().addAutoLabel(projectPath) ?:
      defaultLabel?.let { LabeledPathService.getInstance().addLabel(projectPath, it) }
}
