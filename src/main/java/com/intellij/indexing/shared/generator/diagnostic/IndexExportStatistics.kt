/*
 * Collects the size and duration of one index export in atomic counters that can be updated from
 * several threads. The dumper logs both values as one info line.
 */
package com.intellij.indexing.shared.generator.diagnostic

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.atomic.AtomicLong

class IndexExportStatistics {
  val totalTimeMs = AtomicLong()
  val indexSizeBytes = AtomicLong()
}

object IndexExportStatisticsDumper {
  private val LOG = Logger.getInstance(IndexExportStatisticsDumper::class.java)

  fun dumpStatistics(name: String, stats: IndexExportStatistics) {
    LOG.info("Shared index $name: ${stats.indexSizeBytes.get()} bytes in ${stats.totalTimeMs.get()} ms")
  }
}
