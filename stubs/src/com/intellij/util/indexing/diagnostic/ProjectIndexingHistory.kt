// Stand-in for the IDE host's indexing report: the number of files each index took.
package com.intellij.util.indexing.diagnostic

class StatsPerIndexer(val totalNumberOfFiles: Int)

class ProjectIndexingHistory(val totalStatsPerIndexer: Map<String, StatsPerIndexer>)

interface ProjectIndexingHistoryListener {
  fun onFinishedIndexing(projectIndexingHistory: ProjectIndexingHistory)
}
