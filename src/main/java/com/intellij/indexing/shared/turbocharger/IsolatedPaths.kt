package com.intellij.indexing.shared.turbocharger

import com.intellij.openapi.application.PathManager
import com.intellij.util.io.systemIndependentPath
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * The VFS and index folders of one data path. A project's data path lies under the system path, outside the
 * starter's own system folder, so it outlives restarts.
 */
class IsolatedPaths private constructor(val dataPath: Path) {
  val vfsPath: Path = dataPath.resolve("vfs")
  val indexPath: Path = dataPath.resolve("index")

  /**
   * Both folders must be directories. If either is missing, the data path counts as absent.
   */
  fun dataExists(): Boolean = Files.isDirectory(vfsPath) && Files.isDirectory(indexPath)

  companion object {
    /** The generator's unpacked layout: vfs and index right under [path]. */
    fun forBareDataPath(path: Path): IsolatedPaths = IsolatedPaths(path)

    // A project "/w/proj" maps to "<system>/turbocharged-projects/proj-<hex hashCode of its
    // system-independent path>". Projects of the same name in different folders thus get different
    // folders.
    fun forProjectPath(projectPath: Path): IsolatedPaths =
      IsolatedPaths(Path.of(PathManager.getSystemPath(), "turbocharged-projects",
                            projectPath.name + "-" + Integer.toHexString(projectPath.systemIndependentPath.hashCode())))
  }
}
