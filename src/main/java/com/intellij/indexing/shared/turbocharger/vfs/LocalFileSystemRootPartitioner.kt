/*
 * Rewrites VFS paths into semantic addresses by replacing a registered root prefix with a
 * "[type](name)" macro. Roots are loaded lazily from the extension point on the first query after
 * a reset. Each label can be claimed by only one root URL, and the first root to match keeps it.
 * Archive file systems are matched through the local path of the archive file.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem
import com.intellij.openapi.vfs.newvfs.VfsImplUtil
import com.intellij.openapi.vfs.newvfs.persistent.RootSemanticAddressProvider
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.ApiStatus

/**
 * Service which semantically splits storage into roots specified by [RootSemanticAddressProvider] EP.
 * Paths under such a root are addressed by the root's semantic label instead of the root path.
 */
@ApiStatus.Internal
@Service
class LocalFileSystemRootPartitioner {
  /**
   * Root URL to its label, filled by ensureConnected.
   */
  private val roots = ConcurrentHashMap<String, SemanticLabel>()
  /**
   * Label to the first root URL that claimed it; later roots with an equal label are refused.
   */
  private val usedSemanticRoots = ConcurrentHashMap<SemanticLabel, String>()

  @Volatile private var connected = false

  /**
   * Returns the address from the first root that matches and whose label can be claimed, or null
   * when none does.
   */
  fun getSemanticAddress(path: String, fs: NewVirtualFileSystem): String? {
    ensureConnected()
    roots.forEach { (rootUrl, semanticLabel) ->
      val rootProtocol = VirtualFileManager.extractProtocol(rootUrl)
      val rootPath = VirtualFileManager.extractPath(rootUrl)
      // The ancestor check is not strict, so a path equal to the root also matches.
      if (rootProtocol == fs.protocol && FileUtil.isAncestor(rootPath, path, false)) {
        if (acquireSemanticLabel(semanticLabel, rootUrl))
          // Literal first-occurrence replacement: root /home/u/.m2/repository with label type MVN
          // and name $M2 turns /home/u/.m2/repository/a/b.jar into [MVN]($M2)/a/b.jar.
          return path.replaceFirst(rootPath, semanticLabel.toMacros())
      }
      // For archive paths the local path of the archive is tested against a local root, but the
      // replacement is still done on the archive path itself.
      if (fs is ArchiveFileSystem && rootProtocol == LocalFileSystem.getInstance().protocol &&
          FileUtil.isAncestor(rootPath, VfsImplUtil.getLocalPath(fs, path), false)) {
        if (acquireSemanticLabel(semanticLabel, rootUrl))
          return path.replaceFirst(rootPath, semanticLabel.toMacros())
      }
    }
    return null
  }

  /**
   * True when the label was free and is now held by this root, or was already held by it.
   */
  private fun acquireSemanticLabel(semanticLabel: SemanticLabel, rootUrl: String): Boolean {
    val holderRoot = usedSemanticRoots.putIfAbsent(semanticLabel, rootUrl)
    return holderRoot == null || holderRoot == rootUrl
  }

  /**
   * Matches only when the path is itself a registered root, not something under it.
   */
  fun asSemanticRoot(path: String, fs: NewVirtualFileSystem): String? {
    ensureConnected()
    val rootUrl = VirtualFileManager.constructUrl(fs.protocol, path)
    val semanticLabel = roots[rootUrl]
    if (semanticLabel != null && acquireSemanticLabel(semanticLabel, rootUrl)) {
      return semanticLabel.toMacros()
    }
    return null
  }

  /**
   * Drops loaded roots and claims so the next query reloads from the providers.
   */
  fun reset() {
    roots.clear()
    usedSemanticRoots.clear()
    connected = false
  }

  companion object {
    private val SEMANTIC_ROOT_PROVIDER_EP = ExtensionPointName<RootSemanticAddressProvider>("com.intellij.semanticRootProvider")
    private val LOG = Logger.getInstance(LocalFileSystemRootPartitioner::class.java)

    @JvmStatic
    fun getInstance() : LocalFileSystemRootPartitioner = service()

    /**
     * For type SDK and name 17 this gives "[SDK](17)".
     */
    private fun SemanticLabel.toMacros() = "[$type]($name)"
  }

  /**
   * When two providers give the same root URL, the one iterated later overwrites the earlier
   * label.
   */
  private fun ensureConnected() {
    if (!connected) {
      SEMANTIC_ROOT_PROVIDER_EP.extensionList.forEach {
        it.predefinedSemanticRoots.forEach { predefinedSemanticRoot ->
          val rootUrl = predefinedSemanticRoot.first
          val semanticRoot = predefinedSemanticRoot.second
          LOG.info("$semanticRoot is provided for $rootUrl")
          roots[rootUrl] = semanticRoot
        }
      }
      connected = true
    }
  }

}
