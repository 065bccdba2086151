package com.intellij.indexing.shared.util.zipFs

import java.io.Closeable
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path

/** A zip opened as a file system; entries walked from [rootDirectory] have names relative to the zip's root. */
class UncompressedZipFileSystem private constructor(private val fileSystem: FileSystem) : Closeable {
  val rootDirectory: Path
    get() = fileSystem.getPath("")

  override fun close() = fileSystem.close()

  companion object {
    // This opens an existing zip, and close releases it.
    fun create(zip: Path): UncompressedZipFileSystem = UncompressedZipFileSystem(FileSystems.newFileSystem(zip))
  }
}
