package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.generator.CompressionMethod
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

private val LOG = Logger.getInstance("#com.intellij.indexing.shared.download")

/** The chunk [chunkName] in the folder of generator output at [url] (`file:` or `http:`). */
class SharedIndexLookupRequest(val url: String, val chunkName: String)

class SharedIndexChunk(val chunkUniqueId: String, val url: String, val compression: CompressionMethod)

@Service
class SharedIndexLookup {
  /**
   * Reads `<url>/<chunkName>.metadata`; null when it is missing or its index version does not suit [ideVersion],
   * else the first `<url>/<chunkName>.ijx<suffix>` of the compression methods that opens.
   */
  fun lookupSharedIndex(request: SharedIndexLookupRequest,
                        ideVersion: SharedIndexInfrastructureVersion,
                        indicator: ProgressIndicator): SharedIndexChunk? {
    val base = request.url.trimEnd('/') + "/" + request.chunkName
    // Any failure here returns null instead of propagating. That covers an unreachable URL, a
    // missing indexVersion key, and an OS name that valueOf rejects.
    val indexVersion = try {
      val metadata = URL("$base.metadata").openStream().use { Properties().apply { load(it) } }
      SharedIndexInfrastructureVersion.parse(metadata.getProperty("indexVersion") ?: throw IOException("no indexVersion"))
    }
    catch (e: Exception) {
      LOG.warn("No usable metadata at $base.metadata: $e")
      return null
    }
    // The chunk must cover every OS of the IDE. A chunk for "LINUX,MAC" suits an IDE on "LINUX"
    // alone.
    if (!indexVersion.isSuitableFor(ideVersion)) {
      LOG.warn("$base is built for $indexVersion, not for $ideVersion")
      return null
    }
    // Methods are probed in enum order, so the plain `.ijx` wins over `.ijx.gz` when both exist.
    // The stream is opened only to prove it is readable, and downloadChunk opens it again.
    return CompressionMethod.values().map { SharedIndexChunk(request.chunkName, "$base.ijx${it.extensionSuffix}", it) }.firstOrNull {
      try {
        URL(it.url).openStream().close()
        true
      }
      catch (e: IOException) {
        LOG.debug("No chunk at ${it.url}: $e")
        false
      }
    }
  }
}

/** Copies the chunk, decompressed, to [target]; false when it cannot be read or written. */
fun downloadChunk(chunk: SharedIndexChunk, target: Path, project: Project?, indicator: ProgressIndicator): Boolean {
  // Only IOException is turned into false. REPLACE_EXISTING overwrites any earlier file at the
  // target.
  return try {
    URL(chunk.url).openStream().use { input ->
      chunk.compression.decompress(input).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
    }
    true
  }
  catch (e: IOException) {
    LOG.warn("Failed to download ${chunk.url} to $target: $e")
    false
  }
}
