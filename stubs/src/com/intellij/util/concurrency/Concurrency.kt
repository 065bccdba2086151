// Stand-in for the IDE host's concurrency helpers: its semaphore and its application thread pool.
package com.intellij.util.concurrency

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Starts [permits] down; waiters pass once as many [up] calls have come. */
class Semaphore(permits: Int) {
  /**
   * No down() here, unlike the host's semaphore.
   */
  private val latch = CountDownLatch(permits)

  fun up() = latch.countDown()

  fun waitFor(timeoutMs: Long): Boolean = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
}

object AppExecutorUtil {
  private val service = Executors.newCachedThreadPool { Thread(it, "ApplicationPool").apply { isDaemon = true } }

  fun getAppExecutorService(): ExecutorService = service
}
