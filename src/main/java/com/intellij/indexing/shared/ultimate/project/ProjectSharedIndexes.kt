/*
 * Turns the project's shared-cache settings into lookup requests. Each configured CDN URL is
 * paired with a project id, and a suggestion resolves its setting into a SharedIndexLookupRequest
 * for the chunk named by chunkNamePrefix.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.SharedIndexLookupRequest
import com.intellij.indexing.shared.generator.chunkNamePrefix
import com.intellij.indexing.shared.turbocharger.TurbochargedChunkInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FileBasedIndex

/** A CDN base URL from the project settings. */
class ProjectSharedIndexConfig(val url: String)

class ProjectSharedIndexItem(val projectConfig: ProjectSharedIndexConfig?)

class ProjectSharedIndexInfo(val projectTurbocharged: List<ProjectSharedIndexItem>)

/** Where to look ([url]) and for which project's chunk ([projectId]). */
class ProjectSharedIndexSetting(val url: String, val projectId: String)

/**
 * Produces one setting per config, in order, all sharing projectId; an empty list gives an empty
 * list.
 */
fun asConfigs(configs: List<ProjectSharedIndexConfig>, projectId: String): List<ProjectSharedIndexSetting> =
  configs.map { ProjectSharedIndexSetting(it.url, projectId) }

class ProjectSharedIndexSuggestion(val setting: ProjectSharedIndexSetting, val project: Project?) {
  /**
   * The chunk name is kind-projectId, so the lookup reads <url>/<that name>.metadata.
   */
  fun resolveRequest(indicator: ProgressIndicator): SharedIndexLookupRequest =
    SharedIndexLookupRequest(setting.url, chunkNamePrefix(TurbochargedChunkInfo(setting.projectId)))
}

/**
 * Blocks until the file-based indexes have finished initializing.
 */
fun waitIndexInitialization() {
  FileBasedIndex.getInstance().waitUntilIndicesAreInitialized()
}
