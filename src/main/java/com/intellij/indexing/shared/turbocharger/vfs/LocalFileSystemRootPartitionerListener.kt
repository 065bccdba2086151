/*
 * Resets the partitioner both before the persistent FS connection closes and when it opens, so
 * roots and label claims are rebuilt for each connection.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.vfs.newvfs.persistent.PersistentFsConnectionListener

class LocalFileSystemRootPartitionerListener : PersistentFsConnectionListener {
  override fun beforeConnectionClosed() = LocalFileSystemRootPartitioner.getInstance().reset()

  override fun connectionOpen() = LocalFileSystemRootPartitioner.getInstance().reset()
}
