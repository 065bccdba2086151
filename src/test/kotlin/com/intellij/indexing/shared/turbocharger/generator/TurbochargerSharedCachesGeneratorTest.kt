/*
 * Runs the dump-shared-index command through launch and checks what it leaves behind: a metadata
 * properties file, a project chunk zip, no leftover temp folder and the VFS folder back at its
 * default. It also checks that bad arguments end in an IllegalArgumentException with a message,
 * and that the indexing listener counts nothing outside headless runs. The expected per-extension
 * counts come from the host's project opening, which lists each new project file and groups it by
 * extension.
 */
package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.CacheSwitcher
import com.intellij.indexing.shared.SharedCachesTestCase
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.indexing.diagnostic.ProjectIndexingHistory
import com.intellij.util.indexing.diagnostic.StatsPerIndexer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class TurbochargerSharedCachesGeneratorTest : SharedCachesTestCase() {
  private fun generate(vararg args: String) = launch("dump-shared-index", *args)

  @Test
  fun chunkAndMetadataHoldTheProjectsCaches() {
    // Set first because the listener counts indexed files only in headless runs (see the last
    // test), and the fileBasedIndexUsages entries depend on those counts.
    ApplicationManager.getApplication().isHeadlessEnvironment = true
    // The four files give the expected counts: A.kt and b/B.kt count as kt (2), notes.txt as txt
    // (1), and Makefile has no dot, so it counts as none (1).
    val project = files(root.resolve("project"), "A.kt", "b/B.kt", "notes.txt", "Makefile")
    val output = root.resolve("out")

    generate("turbocharged-project", "--project-dir=$project", "--project-id=p1", "--output=$output", "--commit=c0ffee",
             "--compression=none")

    val metadata = Properties().apply { Files.newInputStream(output.resolve("project-turbocharged-p1.metadata")).use(::load) }
    assertEquals(mapOf("id" to "p1", "kind" to "project-turbocharged", "indexVersion" to "WINDOWS,MAC,LINUX",
                       "projectDirHash" to "p1", "gitCommit" to "c0ffee", "fileBasedIndexUsages.kt" to "2",
                       "fileBasedIndexUsages.txt" to "1", "fileBasedIndexUsages.none" to "1"), metadata.toMap())
    ZipFile(output.resolve("project-turbocharged-p1.ijx").toFile()).use { zip ->
      assertTrue(zip.entries().toList().all { it.method == ZipEntry.STORED })
      // The listed paths are relative, use '/' and come sorted, so Makefile sorts before b/B.kt.
      assertEquals(listOf("A.kt", "Makefile", "b/B.kt", "notes.txt"),
                   zip.getInputStream(zip.getEntry("index/files.txt")).bufferedReader().readLines())
      assertTrue(zip.getEntry("vfs/records.txt") != null && zip.getEntry("shared-index.metadata") != null)
    }
    // Temporary work folders are named after the project id, and none may remain once the command
    // ends.
    assertFalse(Files.list(systemPath.resolve("tmp")).anyMatch { it.fileName.toString().startsWith("p1-") })
    // After the run, the VFS folder must again be the default one, which means the generator
    // switched it back.
    assertEquals(systemPath.resolve("caches"), CacheSwitcher.vfsPath)
  }

  @Test
  fun missingArgumentOrUnknownCommandEndsWithAMessage() {
    val missing = assertThrows(IllegalArgumentException::class.java) {
      generate("turbocharged-project", "--project-dir=$root", "--output=$root")
    }
    assertTrue(missing.message!!.contains("--project-id"))
    val unknown = assertThrows(IllegalArgumentException::class.java) { generate("no-such-command") }
    assertTrue(unknown.message!!.contains("Unknown command 'no-such-command'"))
  }

  @Test
  fun listenerCountsNothingOutsideHeadlessRuns() {
    val app = ApplicationManager.getApplication()
    // Reset first so that counts from earlier runs in this JVM cannot show up in the empty map
    // checked below.
    GeneratorStatisticsService.getInstance().reset()
    app.isHeadlessEnvironment = false
    try {
      TurbochargerGeneratorIndexingListener().onFinishedIndexing(ProjectIndexingHistory(mapOf("kt" to StatsPerIndexer(3))))
    }
    finally {
      // Restored in finally so that later tests still run headless even if the listener throws.
      app.isHeadlessEnvironment = true
    }
    assertEquals(emptyMap<String, Int>(), GeneratorStatisticsService.getInstance().toGeneratorStatistics().fileBasedIndexUsages)
  }
}
