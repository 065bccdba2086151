/*
 * Collects per-index file counts during a generation run and turns them into a snapshot for shared
 * index metadata. A single application-level instance holds two concurrent maps of counters keyed
 * by id. Callers reset it before indexing starts and read the snapshot once indexing ends, so
 * counts from earlier runs are left out.
 */
package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.indexing.shared.metadata.SharedIndexGenerationStatistics
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Service
class GeneratorStatisticsService {
  companion object {
    fun getInstance(): GeneratorStatisticsService = ApplicationManager.getApplication().service()
  }

  private val fileBasedIndexUsages: MutableMap<String, AtomicInteger> = ConcurrentHashMap()
  private val stubFileElementTypeUsages: MutableMap<String, AtomicInteger> = ConcurrentHashMap()

  fun reset() {
    fileBasedIndexUsages.clear()
    stubFileElementTypeUsages.clear()
  }

  fun accumulate(indexId: String, numberOfFiles: Int) {
    // computeIfAbsent creates one counter per id even when threads race, and addAndGet sums
    // repeated reports, so id "x" reported with 3 and then 5 files holds 8.
    fileBasedIndexUsages.computeIfAbsent(indexId) { AtomicInteger() }.addAndGet(numberOfFiles)
  }

  /**
   * Each counter is read once into a plain value, and the keys are sorted, so the metadata lists
   * ids in a stable order.
   */
  fun toGeneratorStatistics(): SharedIndexGenerationStatistics =
    SharedIndexGenerationStatistics(
      fileBasedIndexUsages = fileBasedIndexUsages.mapValues { it.value.get() }.toSortedMap(),
      stubFileElementTypeUsages = stubFileElementTypeUsages.mapValues { it.value.get() }.toSortedMap(),
    )
}
