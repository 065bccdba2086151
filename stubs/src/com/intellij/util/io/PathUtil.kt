// Stand-in for the IDE host's Path extensions.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

val Path.systemIndependentPath: String
  get() = toString().replace('\\', '/')

fun Path.createDirectories(): Path = Files.createDirectories(this)

fun Path.readBytes(): ByteArray = Files.readAllBytes(this)

/** Deletes the file or folder (with what it holds when [recursively]); a missing path is left as it is. */
fun Path.delete(recursively: Boolean = true) {
  if (recursively && Files.isDirectory(this)) {
    Files.walk(this).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
  }
  else {
    Files.deleteIfExists(this)
  }
}
