/*
 * Supplies one predefined root, the local Maven repository under the user's home, labeled with
 * type MVN and name $M2.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.persistent.RootSemanticAddressProvider
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import java.nio.file.Paths
import kotlin.io.path.absolutePathString

class M2SemanticAddressProvider : RootSemanticAddressProvider {
  override fun getPredefinedSemanticRoots(): List<Pair<String, SemanticLabel>> {
    val m2Dir = Paths.get(System.getProperty("user.home")).resolve(".m2").resolve("repository")
    // With user.home /home/u the key is the local-file URL of /home/u/.m2/repository.
    return listOf(Pair.create(VirtualFileManager.constructUrl(
        LocalFileSystem.getInstance().protocol, m2Dir.absolutePathString()),
                    SemanticLabel("\$M2", "MVN", null)))
  }
}
