/*
 * Adds each indexer's total file count to GeneratorStatisticsService whenever indexing of a
 * project finishes, so the totals reach the generated metadata.
 */
package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.indexing.diagnostic.ProjectIndexingHistory
import com.intellij.util.indexing.diagnostic.ProjectIndexingHistoryListener

class TurbochargerGeneratorIndexingListener : ProjectIndexingHistoryListener {
  override fun onFinishedIndexing(projectIndexingHistory: ProjectIndexingHistory) {
    val app = ApplicationManager.getApplication()
    // Only headless runs are counted, so indexing in an interactive session never adds to the
    // generator counts.
    if (app.isHeadlessEnvironment) {
      val service = GeneratorStatisticsService.getInstance()
      projectIndexingHistory.totalStatsPerIndexer.forEach {
        service.accumulate(indexId = it.key, numberOfFiles = it.value.totalNumberOfFiles)
      }
    }
  }
}
