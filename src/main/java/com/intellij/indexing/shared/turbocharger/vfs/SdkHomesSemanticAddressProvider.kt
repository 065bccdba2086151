/*
 * Supplies one predefined root for each JDK home that the finder reports, that passes the JDK
 * check and whose version can be detected. Each root is a local-file URL labeled with type SDK and
 * the version's suggested name.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.projectRoots.JdkUtil
import com.intellij.openapi.projectRoots.impl.JavaHomeFinder
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.persistent.RootSemanticAddressProvider
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import org.jetbrains.jps.model.java.JdkVersionDetector

class SdkHomesSemanticAddressProvider : RootSemanticAddressProvider {
  override fun getPredefinedSemanticRoots(): List<Pair<String, SemanticLabel>> =
    JavaHomeFinder.getFinder().checkUsedInstallDirs(false)
      .checkConfiguredJdks(false)
      .findExistingJdks()
      .filter { JdkUtil.checkForJdk(it) }
      .mapNotNull { path ->
        val versionInfo = JdkVersionDetector.getInstance().detectJdkVersionInfo(path)
        // A home whose version cannot be detected gets no root.
        if (versionInfo == null)
          null
        else
          Pair.create(
              VirtualFileManager.constructUrl(LocalFileSystem.getInstance().protocol, path),
              SemanticLabel(versionInfo.suggestedName(), "SDK", null))
      }
}
