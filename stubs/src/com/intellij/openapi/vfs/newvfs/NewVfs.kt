// Stand-in for the IDE host's file system types: archive paths are "<archive path>!/<entry>".
package com.intellij.openapi.vfs.newvfs

abstract class NewVirtualFileSystem {
  abstract val protocol: String
}

open class ArchiveFileSystem(override val protocol: String) : NewVirtualFileSystem()

object VfsImplUtil {
  fun getLocalPath(fs: ArchiveFileSystem, entryPath: String): String = entryPath.substringBefore("!/")
}
