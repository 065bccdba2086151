/*
 * Hands the labelled roots kept by LabeledPathService to the persistent VFS as predefined semantic
 * roots, converting each (url, label) entry into an IntelliJ Pair.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.newvfs.persistent.RootSemanticAddressProvider
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel

/** Hands the paths labelled in [LabeledPathService] to the partitioner. */
class LabeledPathSemanticAddressProvider : RootSemanticAddressProvider {
  override fun getPredefinedSemanticRoots(): List<Pair<String, SemanticLabel>> =
    LabeledPathService.getInstance().labeledPaths.map { (url, label) -> Pair.create(url, label) }
}
