/*
 * Holds the generator's output options and turns a built chunk into delivered files. The
 * ArgsParser options choose the output folder, hash naming and compression. CompressionMethod
 * writes and reads a chunk in the chosen form. deliverToOutputDir copies the chunk and its
 * metadata under a name built from chunkNamePrefix. The lookup appends extensionSuffix after .ijx,
 * so both sides depend on that suffix.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.turbocharger.TurbochargedChunkInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser
import com.intellij.util.io.createDirectories
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

open class MainGenerateArgs(parser: ArgsParser) {
  val outputDir: Path by parser.arg("output", "output folder").file()
  val addHashToOutputNames: Boolean by parser.arg("add-hash-to-output-names", "add the chunk's hash to file names").flag()
  private val compression: String? by parser.arg("compression", "none|gzip").stringOrNull()

  /**
   * A missing --compression means gzip. Names match case-insensitively, so --compression=GZip
   * picks GZIP, and any value other than none or gzip throws.
   */
  fun resolveCompressionMethod(): CompressionMethod =
    CompressionMethod.values().find { it.name.equals(compression ?: "gzip", ignoreCase = true) }
    ?: throw IllegalArgumentException("Unknown --compression=$compression, expected none or gzip")
}

/**
 * extensionSuffix is empty for NONE, so an uncompressed chunk ends in plain .ijx and a gzipped one
 * in .ijx.gz.
 */
enum class CompressionMethod(val extensionSuffix: String) {
  NONE("") {
    override fun compressing(output: OutputStream) = output
    override fun decompress(input: InputStream) = input
  },
  GZIP(".gz") {
    override fun compressing(output: OutputStream) = GZIPOutputStream(output)
    override fun decompress(input: InputStream) = GZIPInputStream(input)
  };

  /**
   * Callers reach this only through compress, which closes the stream it wraps.
   */
  protected abstract fun compressing(output: OutputStream): OutputStream

  abstract fun decompress(input: InputStream): InputStream

  /** Writes [source] compressed to [target]; with no compression the two may be the same file, which stays as it is. */
  fun compress(source: Path, target: Path, indicator: ProgressIndicator) {
    // Equal paths are skipped because newOutputStream would truncate the file before Files.copy
    // reads it. use closes the wrapper, which for GZIP also writes the trailer and closes the file
    // stream.
    if (source != target) compressing(Files.newOutputStream(target)).use { Files.copy(source, it) }
  }
}

class IndexesExporterIOResult(val indexPath: Path, val metadataPath: Path)

class IndexesExporterResult(val indexVersion: SharedIndexInfrastructureVersion, val files: IndexesExporterIOResult)

/**
 * The chunk's base name is its kind and name joined by a dash. The lookup builds the same name
 * from a project id.
 */
fun chunkNamePrefix(chunk: TurbochargedChunkInfo): String = "${chunk.kind}-${chunk.name}"

/**
 * Puts the chunk at `<outputDir>/<name><extension>` and its metadata at `<outputDir>/<name>.metadata`; the name is
 * [prefix], followed by `-<sha-256 of the chunk>` when [addHash].
 */
fun deliverToOutputDir(file: Path,
                       metadata: ByteArray,
                       prefix: String,
                       extension: String,
                       outputDir: Path,
                       addHash: Boolean): IndexesExporterIOResult {
  // Hashing reads the whole chunk into memory. %02x on each digest byte gives two lowercase hex
  // digits, so the name becomes prefix-<64 hex digits>.
  val name = if (addHash) {
    prefix + "-" + MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }
  }
  else prefix
  // Creates the folder and its parents before both writes. An existing chunk or metadata file of
  // the same name is replaced.
  outputDir.createDirectories()
  return IndexesExporterIOResult(Files.copy(file, outputDir.resolve(name + extension), StandardCopyOption.REPLACE_EXISTING),
                                 Files.write(outputDir.resolve("$name.metadata"), metadata))
}
