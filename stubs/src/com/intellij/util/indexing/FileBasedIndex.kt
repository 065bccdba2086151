// Stand-in for the IDE host's file-based index: its storage is the current index folder of CacheSwitcher.
package com.intellij.util.indexing

import com.intellij.CacheSwitcher
import com.intellij.util.io.createDirectories

class FileBasedIndex private constructor() {
  /**
   * Never blocks, unlike the host's index.
   */
  fun waitUntilIndicesAreInitialized() {
    CacheSwitcher.indexPath.createDirectories()
  }

  companion object {
    private val instance = FileBasedIndex()

    fun getInstance(): FileBasedIndex = instance
  }
}
