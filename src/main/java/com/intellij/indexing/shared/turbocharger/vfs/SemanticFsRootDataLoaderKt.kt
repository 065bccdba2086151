@file:JvmName("SemanticFsRootDataLoaderKt")

package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.diagnostic.Logger
import java.io.LineNumberReader
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.text.Charsets

internal val LOG = Logger.getInstance(SemanticFsRootDataLoader::class.java)

internal fun deleteRecord(path: Path, rootId: Int) {
  val lines = Files.readAllLines(path, Charsets.UTF_8).toMutableList()
  // Line format is "id data"; an id that isn't a number makes toInt throw here and aborts the
  // delete.
  val lineNumber = lines.indexOfFirst { splitLine(it).first == rootId }
  // With assertions off, a missing id leaves -1 and removeAt throws instead.
  assert(lineNumber >= 0)
  lines.removeAt(lineNumber)
  Files.write(path, lines, Charsets.UTF_8)
}

internal fun appendRootToFile(path: Path, id: Int, data: String) {
  // CREATE lets the first append make the file; each record ends with '\n' so lines stay separate.
  Files.newOutputStream(path, StandardOpenOption.APPEND, StandardOpenOption.CREATE)
    .bufferedWriter(Charsets.UTF_8)
    .use { output ->
      output.write("$id $data\n")
    }
}

internal fun <Data> findRootIdInFile(path: Path,
                                     dataConvertor: (String) -> Data,
                                     rootDataMatcher: (Data) -> Boolean): RootDataRecord<Data>? {
  try {
    return Files.newInputStream(path)
      .bufferedReader(Charsets.UTF_8)
      .let { LineNumberReader(it) }
      .use { reader ->
        reader.lineSequence()
          .map { line -> splitLine(line) }
          .map { (id, rawUrl) -> RootDataRecord(id, reader.lineNumber, dataConvertor.invoke(rawUrl)) }
          .firstOrNull { rootDataMatcher.invoke(it.data) }
      }
  } catch (ignored: NoSuchFileException) {
  }
  return null
}

private fun splitLine(line: String): Pair<Int, String> {
  val rawId = line.substringBefore(' ')
  return Pair(rawId.toInt(), line.substringAfter(' '))
}
