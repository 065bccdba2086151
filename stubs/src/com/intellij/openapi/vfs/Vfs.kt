// Stand-in for the IDE host's virtual file API: a file is a local path; URLs are "<protocol>://<path>".
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem
import java.nio.file.Path

class VirtualFile(val path: String) {
  fun toNioPath(): Path = Path.of(path)
}

class LocalFileSystem private constructor() : NewVirtualFileSystem() {
  override val protocol: String = "file"

  companion object {
    private val instance = LocalFileSystem()

    fun getInstance(): LocalFileSystem = instance
  }
}

object VirtualFileManager {
  private const val SEPARATOR = "://"

  fun constructUrl(protocol: String, path: String): String = protocol + SEPARATOR + path

  fun extractProtocol(url: String): String? = if (url.contains(SEPARATOR)) url.substringBefore(SEPARATOR) else null

  fun extractPath(url: String): String = url.substringAfter(SEPARATOR)
}
