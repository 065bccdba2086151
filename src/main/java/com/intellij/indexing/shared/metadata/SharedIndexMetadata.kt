/*
 * Models the metadata stored with a shared index chunk: its id, its kind, the index version it
 * targets, where the project came from, and per-index usage counts. The companion writes it as
 * key=value lines.
 */
package com.intellij.indexing.shared.metadata

import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import java.nio.file.Files
import java.nio.file.Path

class SharedIndexMetadataInfo(val projectDirHash: String, val gitCommit: String?)

class SharedIndexGenerationStatistics(val fileBasedIndexUsages: Map<String, Int>, val stubFileElementTypeUsages: Map<String, Int>)

class SharedIndexMetadata(val id: String,
                          val kind: String,
                          val indexVersion: SharedIndexInfrastructureVersion,
                          val info: SharedIndexMetadataInfo,
                          val statistics: SharedIndexGenerationStatistics) {
  companion object {
    /** The metadata's file name inside the unpacked chunk. */
    const val metadataPath = "shared-index.metadata"

    /** Plain `key=value` lines, readable with java.util.Properties. */
    fun write(metadata: SharedIndexMetadata, file: Path) {
      // Fixed keys come first, and gitCommit is written only when non-null. Each usage map entry
      // becomes a dotted key such as fileBasedIndexUsages.<index id>=3. indexVersion is written
      // through toString, e.g. WINDOWS,MAC,LINUX, the same form that parse reads back.
      val lines = listOf("id=${metadata.id}", "kind=${metadata.kind}", "indexVersion=${metadata.indexVersion}",
                         "projectDirHash=${metadata.info.projectDirHash}") +
                  listOfNotNull(metadata.info.gitCommit?.let { "gitCommit=$it" }) +
                  metadata.statistics.fileBasedIndexUsages.map { "fileBasedIndexUsages.${it.key}=${it.value}" } +
                  metadata.statistics.stubFileElementTypeUsages.map { "stubFileElementTypeUsages.${it.key}=${it.value}" }
      // Files.write with no options creates or truncates the file and ends each line with the
      // platform separator, which Properties.load accepts.
      Files.write(file, lines)
    }
  }
}
