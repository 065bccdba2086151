/*
 * Measures the total size of a file tree and packs a folder into a zip whose entries are stored
 * without compression.
 */
package com.intellij.indexing.shared.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.io.systemIndependentPath
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

/**
 * Only regular files are counted, so a plain file path gives its own size. use closes the walk.
 */
fun Path.getFileOrDirectorySize(): Long =
  Files.walk(this).use { paths -> paths.filter(Files::isRegularFile).mapToLong(Files::size).sum() }

/** Zips the content of [dir] into [zip] with STORED entries named relative to [dir]. */
fun uncompressedZip(dir: Path, zip: Path, indicator: ProgressIndicator) {
  // The zip file system creates the zip when it is absent, and noCompression makes its entries
  // STORED.
  FileSystems.newFileSystem(URI.create("jar:" + zip.toUri()), mapOf("create" to "true", "noCompression" to "true")).use { zipFs ->
    Files.walk(dir).use { paths ->
      paths.filter { it != dir }.sorted().forEach {
        indicator.checkCanceled()
        // Entry names always use forward slashes.
        val entry = zipFs.getPath(dir.relativize(it).systemIndependentPath)
        if (Files.isDirectory(it)) Files.createDirectories(entry) else Files.copy(it, entry)
      }
    }
  }
}
