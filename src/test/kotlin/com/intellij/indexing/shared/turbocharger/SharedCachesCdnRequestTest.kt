/*
 * Tests fetching a project's chunk from a file: URL used as the CDN into a data folder. The tests
 * cover a full generate-then-start round trip, refusal of zip entries that escape the target, and
 * that a missing or unsuitable chunk writes nothing.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.SharedCachesTestCase
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSetting
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.util.io.systemIndependentPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.name

class SharedCachesCdnRequestTest : SharedCachesTestCase() {
  /**
   * Builds a fake CDN for project id p with the metadata and an uncompressed .ijx zip, each entry
   * holding one byte. The file names are the ones the lookup derives from id p.
   */
  private fun cdn(indexVersion: String, vararg entries: String): Path {
    val cdn = Files.createDirectories(root.resolve("cdn"))
    Files.write(cdn.resolve("project-turbocharged-p.metadata"), listOf("indexVersion=$indexVersion"))
    ZipOutputStream(Files.newOutputStream(cdn.resolve("project-turbocharged-p.ijx"))).use { zip ->
      entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1) }
    }
    return cdn
  }

  private fun download(cdn: Path, target: Path) =
    SharedCachesCdnRequest(ProjectSharedIndexSetting(cdn.toUri().toString(), "p"))
      .download(IsolatedPaths.forBareDataPath(target), EmptyProgressIndicator())

  @Test
  fun generatedCachesAreDownloadedAndNothingIsLeftToIndex() {
    val project = gitRepo("client", "https://localhost/client.git", "src/A.kt", "README.txt", ".idea/shared-caches.txt")
    val cdn = root.resolve("cdn")
    Files.write(project.resolve(".idea/shared-caches.txt"), listOf(cdn.toUri().toString()))
    // Uses the same id scheme as the IsolatedPaths folder name: the directory name, a dash, then
    // the hex hash of the path.
    val projectId = project.name + "-" + Integer.toHexString(project.systemIndependentPath.hashCode())
    // Generates the chunk straight into the CDN folder that the settings file names.
    launch("dump-shared-index", "turbocharged-project", "--project-dir=$project", "--project-id=$projectId", "--output=$cdn")

    launch("project-with-shared-caches", project.toString())

    val data = IsolatedPaths.forProjectPath(project)
    assertTrue(Files.exists(data.dataPath.resolve("shared-index.metadata")))
    // The data folder holds exactly the unpacked vfs, index and metadata, so no downloaded archive
    // is left behind.
    assertEquals(listOf("index", "shared-index.metadata", "vfs"), Files.list(data.dataPath).map { it.name }.sorted().toList())
    assertEquals(listOf(".idea/shared-caches.txt", "README.txt", "src/A.kt"), Files.readAllLines(data.indexPath.resolve("files.txt")))
  }

  @Test
  fun entryOutsideTheTargetIsRefusedAndTheZipDeleted() {
    val target = root.resolve("target")
    // The entry ../escaped would resolve outside the target, so the download must throw before
    // writing it.
    assertThrows(IOException::class.java) { download(cdn("LINUX,MAC,WINDOWS", "vfs/a", "../escaped"), target) }
    assertFalse(Files.exists(root.resolve("escaped")))
    // The temporary zip is removed even when unpacking fails.
    assertFalse(Files.list(target).anyMatch { it.name.endsWith(".zip") })
  }

  @Test
  fun missingOrForeignChunkWritesNothing() {
    val target = root.resolve("target")
    // The empty folder has no metadata, so the lookup yields nothing.
    download(Files.createDirectories(root.resolve("empty")), target)
    // This chunk is built for WINDOWS only, which isSuitableFor rejects for an IDE version that
    // includes any other system.
    download(cdn("WINDOWS", "vfs/a"), target)
    // Neither call creates the target folder.
    assertFalse(Files.exists(target))
  }
}
