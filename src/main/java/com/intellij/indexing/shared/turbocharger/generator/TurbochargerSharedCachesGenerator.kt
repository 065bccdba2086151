/*
 * Runs the turbocharged-project dump command. It opens a project with index and VFS storage
 * redirected into a temporary folder and waits for background tasks to finish. It then writes
 * metadata into that folder, packs the folder into a compressed archive and delivers it to the
 * output directory. The order matters: outputs are switched before statistics are reset and the
 * project is opened, and they are switched back only after the metadata is written, so everything
 * indexed lands in the archive.
 */
package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.CacheSwitcher
import com.intellij.indexing.shared.generator.deliverToOutputDir
import com.intellij.indexing.shared.generator.chunkNamePrefix
import com.intellij.indexing.shared.generator.DumpSharedIndexCommand
import com.intellij.indexing.shared.generator.IndexesExporterResult
import com.intellij.indexing.shared.generator.IndexesExporterIOResult
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatisticsDumper
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.IdeSharedIndexesState
import com.intellij.indexing.shared.platform.api.IndexInfrastructureOs
import com.intellij.indexing.shared.turbocharger.TurbochargedChunkInfo
import com.intellij.indexing.shared.turbocharger.TurbochargedSharedIndexes
import com.intellij.indexing.shared.ultimate.project.waitIndexInitialization
import com.intellij.indexing.shared.util.getFileOrDirectorySize
import com.intellij.indexing.shared.util.uncompressedZip
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.util.ArgsParser
import com.intellij.util.io.delete
import com.intellij.util.io.readBytes
import com.intellij.warmup.util.ConsoleLog
import com.intellij.warmup.util.importOrOpenProject
import com.intellij.warmup.util.waitUntilProgressTasksAreFinishedOrFail
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant

class TurbochargerSharedCachesGenerator : DumpSharedIndexCommand<TurbochargerDumpProjectArgs> {
  private val generatorTempDir = Paths.get(PathManager.getTempPath())
  /**
   * Per-run folder under the IDE temp path; for example, project id "demo" and timestamp
   * "1a2b3c4d" give <temp>/demo-1a2b3c4d, and repeated calls return the same path because the
   * timestamp is fixed per args object.
   */
  private fun tempDir(args: TurbochargerDumpProjectArgs): Path {
    return generatorTempDir.resolve(args.projectId + "-" + args.creationTimestamp).toAbsolutePath()
  }

  override fun getCommandName(): String = "turbocharged-project"

  override fun getCommandDescription(): String = "Generates shared (index+vfs) for a project"

  override fun parseArgs(parser: ArgsParser): TurbochargerDumpProjectArgs {
    return TurbochargerDumpProjectArgs(parser)
  }

  /**
   * Regular indexing stays on, because the redirected indexes it builds are what gets exported.
   */
  override fun disableUsualIndexing(): Boolean = false

  override fun executeCommand(args: TurbochargerDumpProjectArgs, indicator: ProgressIndicator) {
    try {
      generateSharedIndex(args, indicator)
    }
    finally {
      // Runs even when generation throws, so the unpacked folder and the archives do not outlive
      // the command.
      tempDir(args).delete(true)
    }
  }

  override fun setupProperties() {
    // Sets this property to "true" process-wide before the command runs.
    System.setProperty("intellij.disable.shared.indexes", true.toString())
  }

  private fun generateSharedIndex(args: TurbochargerDumpProjectArgs, indicator: ProgressIndicator): IndexesExporterResult {
    val stats = IndexExportStatistics()
    val startTime = Instant.now()

    // Recursively deletes whatever is at the path and returns the same path, so the caller gets a
    // fresh location.
    fun clearExisting(path: Path): Path = path.also { path.delete(recursively = true) }

    // Everything under this folder (the vfs and index subfolders plus the metadata file) is what
    // gets archived.
    val survivingFolder = clearExisting(tempDir(args).resolve("shared-index.unpacked"))
    val cachesDir = survivingFolder.resolve("vfs")
    val indexDir = survivingFolder.resolve("index")

    ConsoleLog.info("Switching (index+vfs) outputs")
    // Points VFS and index storage at the temp subfolders, so later indexing of the opened project
    // writes there instead of to the default caches.
    CacheSwitcher.switchIndexAndVfs(
      cachesDir,
      indexDir,
      "shared (index+vfs) generation",
      mainAction = {
        ConsoleLog.info("Generating shared (index+vfs) for ${args.projectId}")
      }
    )

    ConsoleLog.info("Index dir redirected to $indexDir")
    ConsoleLog.info("Caches dir redirected to $cachesDir")

    // Cleared after the switch and before the project opens, so only this project's indexing, as
    // reported by the listener, is counted.
    GeneratorStatisticsService.getInstance().reset()

    waitIndexInitialization()

    val project = importOrOpenProject(args, indicator)

    runReadAction {
      project.isDisposed
    }

    // The project is force-closed on the event dispatch thread even when waiting fails, so it
    // never stays open after a failure.
    try {
      ConsoleLog.info("Waiting for stable smart mode...")
      waitUntilProgressTasksAreFinishedOrFail()
      ConsoleLog.info("Writing metadata...")
      ConsoleLog.info("Switching (index+vfs) outputs...")
    }
    finally {
      invokeAndWaitIfNeeded {
        if (!project.isDisposed) {
          ProjectManager.getInstance().forceCloseProject(project)
        }
      }
    }

    val metaDataFile = survivingFolder.resolve(SharedIndexMetadata.metadataPath)
    // The state is declared for every IndexInfrastructureOs value, and its indexVersion goes into
    // both the metadata and the returned result.
    val state = IdeSharedIndexesState()
      .withSupportedOs(IndexInfrastructureOs.values().toList())
    val indexVersion = state.indexVersion
    val generatorStatistics = GeneratorStatisticsService.getInstance().toGeneratorStatistics()

    // projectId serves as both the index name and the projectDirHash field, and the commit stays
    // null when no commit argument was given.
    val metadata = SharedIndexMetadata(
      args.projectId,
      TurbochargedSharedIndexes.kind,
      indexVersion,
      SharedIndexMetadataInfo(
        projectDirHash = args.projectId,
        gitCommit = args.vcsCommitId,
      ),
      generatorStatistics,
    )

    // Written inside survivingFolder so the archive carries it; its bytes are also delivered next
    // to the archive.
    SharedIndexMetadata.write(metadata, metaDataFile)

    // restore the default (index+vfs) locations
    CacheSwitcher.switchIndexAndVfs(
      reason = "shared (index+vfs) generation completed",
      mainAction = {}
    )

    // The folder is first stored as an uncompressed zip, then compressed with the method chosen
    // from the args into shared-index.ijx plus that method's suffix.
    val targetFile = clearExisting(tempDir(args).resolve("shared-index.ijx"))
    uncompressedZip(survivingFolder, targetFile, indicator)
    val compression = args.resolveCompressionMethod()
    val extension = ".ijx" + compression.extensionSuffix
    val ijxCompressed = tempDir(args).resolve("shared-index$extension")
    compression.compress(targetFile, ijxCompressed, indicator)

    val chunkInfo = TurbochargedChunkInfo(args.projectId)

    // Copies the compressed archive and the metadata to outputDir under a name built from the
    // chunk prefix and the extension, with a hash added when the args ask for one.
    val files: IndexesExporterIOResult = deliverToOutputDir(
      ijxCompressed,
      metaDataFile.readBytes(),
      chunkNamePrefix(chunkInfo),
      extension,
      args.outputDir,
      args.addHashToOutputNames,
    )

    // The time covers the whole of generateSharedIndex through delivery, and the size is measured
    // on the delivered index file.
    stats.totalTimeMs.set(Duration.between(startTime, Instant.now()).toMillis())
    stats.indexSizeBytes.set(files.indexPath.getFileOrDirectorySize())
    IndexExportStatisticsDumper.dumpStatistics(chunkInfo.name, stats)

    return IndexesExporterResult(indexVersion, files)
  }
}
