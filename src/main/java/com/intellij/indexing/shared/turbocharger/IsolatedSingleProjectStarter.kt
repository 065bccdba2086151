/*
 * Opens a single project with its own isolated index and VFS cache directories, first letting
 * shared caches be placed into them. `premain` runs first: it wipes a dedicated directory under
 * the system path and points the index and caches properties at it. `openProjectIfNeeded` then
 * collects the candidate cache requests and picks one, either the first candidate or one chosen in
 * a UI dialog. It runs that request into the project's isolated paths, labels the project,
 * switches index and VFS to those paths, and only then lets the base starter open the project.
 * Work runs on the file-level `scope`, and failures are reported through `log`.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.CacheSwitcher
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.idea.IdeStarter
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexConfig
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexInfo
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexItem
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSetting
import com.intellij.indexing.shared.ultimate.project.asConfigs
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.application.impl.CoroutineExceptionHandlerImpl
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.io.systemIndependentPath
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext

class IsolatedSingleProjectStarter : IdeStarter() {
  override fun getCommandName(): String = "project-with-shared-caches"

  override fun canProcessExternalCommandLine(): Boolean = true

  override fun processExternalCommandLineAsync(args: List<String>,
                                               currentDirectory: String?): Future<CliResult> {
    // This path opens `args[1]` directly, skipping the cache selection done in
    // `openProjectIfNeeded`, and reports OK once `openProject` returns, whatever it returned.
    ProjectManagerEx.getInstanceEx().openProject(Paths.get(args[1]).normalize(),
                                                 OpenProjectTask())
    return CompletableFuture.completedFuture(CliResult.OK)
  }

  override fun openProjectIfNeeded(args: List<String>,
                                   app: ApplicationEx,
                                   lifecyclePublisher: AppLifecycleListener): CompletableFuture<*> = scope.future {
    val projectPath = Path.of(args[1]).toAbsolutePath()

    val chosenSharedCaches = askForSharedCachesRequest(projectPath)

    val projectDataPaths = IsolatedPaths.forProjectPath(projectPath)
    chosenSharedCaches.runAndWait(projectDataPaths)

    val projectLabel = TurbochargedSharedIndexes.setProjectLabel(projectPath, System.getProperty("shared.index.with.vfs.project.id"))
    log.assertTrue(projectLabel != null, "Running project($projectPath) should be auto-labeled (be under vcs)")


    // Done only after the caches are written, so the switched-to storage already holds the chosen
    // data.
    CacheSwitcher.switchIndexAndVfs(projectDataPaths.vfsPath, projectDataPaths.indexPath, "single-project-starter")

    super.openProjectIfNeeded(args, app, lifecyclePublisher).await()
  }

  private suspend fun askForSharedCachesRequest(projectPath: Path): SharedCachesRequest {
    // List order is the order options are offered in, and in integration tests only the first one
    // is used.
    val cachesDownloadRequests: MutableList<SharedCachesRequest> = mutableListOf()

    val forcedIndexWithVfs: String? = System.getProperty("on.disk.shared.index.with.vfs.root")
    // A forced on-disk root goes in first, so it wins in integration tests whenever the property
    // is set.
    if (forcedIndexWithVfs != null) {
      cachesDownloadRequests.add(SharedCachesBareCopyRequest(Paths.get(forcedIndexWithVfs)))
    }
    cachesDownloadRequests.addIfNotNull(createRequestIfDataExists(projectPath))
    val knownProjectDataService = service<KnownProjectDataService>()
    // Each similar project found becomes its own copy request, in the order returned.
    knownProjectDataService.findSimilarProjectsAndStore(projectPath).run {
      if (isNotEmpty()) {
        cachesDownloadRequests.addAll(map(::SharedCachesCopyRequest))
      }
    }

    val sharedIndexInfo = readSharedCachesSettingsDirectly(projectPath)
    // A null settings object or an empty config list adds no CDN requests.
    val configs = sharedIndexInfo?.getConfigs(projectPath)
    if (!configs.isNullOrEmpty()) {
      cachesDownloadRequests.addAll(configs.map(::SharedCachesCdnRequest))
    }
    cachesDownloadRequests.addIfNotNull(createRequestIfNoData(projectPath))

    return if (SystemProperties.getBooleanProperty("idea.is.integration.test", false)) {
      val options = cachesDownloadRequests.joinToString(separator = "\n") { "'${it.presentableString}'" }

      log.info("Possible shared caches options, first one is chosen in integration tests:\n$options")
      // `first()` throws if no request was collected.
      cachesDownloadRequests.first()
    }
    else {
      // The chooser dialog needs the UI thread, and this coroutine suspends until it returns a
      // choice.
      withContext(AppUIExecutor.onUiThread().coroutineDispatchingContext()) {
        showDownloadRequestChooser(cachesDownloadRequests)
      }
    }
  }

  private fun ProjectSharedIndexInfo.getConfigs(projectPath: Path): List<ProjectSharedIndexSetting> {
    val toFilter: List<ProjectSharedIndexConfig> = projectTurbocharged.mapNotNull(ProjectSharedIndexItem::projectConfig)
    // The suffix separates same-named projects at different paths: for a project directory `demo`
    // whose system-independent path hashes to 255, the name becomes `demo-ff`.
    return asConfigs(toFilter, projectPath.name + "-" + Integer.toHexString(projectPath.systemIndependentPath.hashCode()))
  }

  override fun premain(args: List<String>) {
    val rootTestPath = Path.of(PathManager.getSystemPath())
    // Deleted on every start, so each run begins with empty index and caches directories.
    val newSystem = rootTestPath.resolve("single-project-starter")
    FileUtil.deleteWithRenaming(newSystem)

    // Set in `premain`, before the application starts, so index and cache storage resolve into the
    // fresh directory.
    System.setProperty("index_root_path", newSystem.resolve("index").toString())
    System.setProperty("caches_dir", newSystem.resolve("caches").toString())

    TurbochargedSharedIndexes.setupVfsConfigurationProperties()
  }
}

/**
 * Coroutines here run on the shared application executor, and uncaught failures go to
 * `CoroutineExceptionHandlerImpl`.
 */
internal val scope = CoroutineScope(AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher() + CoroutineExceptionHandlerImpl())

internal val log = Logger.getInstance(IsolatedSingleProjectStarter::class.java)
