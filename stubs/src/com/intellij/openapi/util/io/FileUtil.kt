// Stand-in for the IDE host's file utilities that the plug-in calls.
package com.intellij.openapi.util.io

import com.intellij.util.io.delete
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object FileUtil {
  /** Moves the path aside first, so its name is free at once, then deletes it; true when nothing stays there. */
  fun deleteWithRenaming(path: Path): Boolean {
    if (!Files.exists(path)) return true
    return try {
      val renamed = Files.move(path, path.resolveSibling("${path.fileName}.deleted.${System.nanoTime()}"))
      renamed.delete(true)
      true
    }
    catch (e: IOException) {
      false
    }
  }

  /** Copies the files and folders under [from] that [filter] accepts into [to]. */
  fun copyDir(from: File, to: File, filter: FileFilter) {
    Files.createDirectories(to.toPath())
    from.listFiles()?.filter(filter::accept)?.forEach {
      if (it.isDirectory) copyDir(it, File(to, it.name), filter) else Files.copy(it.toPath(), File(to, it.name).toPath())
    }
  }

  fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
    val ancestorPath = Path.of(ancestor)
    val filePath = Path.of(file)
    return filePath.startsWith(ancestorPath) && !(strict && filePath == ancestorPath)
  }
}
