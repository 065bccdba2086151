/*
 * Tests the project-with-shared-caches start on git projects. The tests cover where a project's
 * isolated data comes from, which can be a forced folder, a previous start or another clone of the
 * same remote, and they check what gets indexed. Each test inspects the folder from
 * IsolatedPaths.forProjectPath and reads index/files.txt.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.CacheSwitcher
import com.intellij.indexing.shared.SharedCachesTestCase
import com.intellij.indexing.shared.turbocharger.vfs.LabeledPathService
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.nio.file.Path

class IsolatedSingleProjectStarterTest : SharedCachesTestCase() {
  private fun paths(project: Path) = IsolatedPaths.forProjectPath(project)

  /**
   * files.txt holds one indexed path per line, relative to the project.
   */
  private fun indexedFiles(project: Path) = Files.readAllLines(paths(project).indexPath.resolve("files.txt"))

  /**
   * laterLaunches feeds further command lines to the launcher's standard input.
   */
  private fun start(project: Path, laterLaunches: String = "") =
    launch("project-with-shared-caches", project.toString(), laterLaunches = laterLaunches)

  @Test
  fun forcedRootIsCopiedLabelledAndOpened() {
    val project = gitRepo("forced", "https://localhost/forced.git", "a.txt")
    val data = files(root.resolve("data"), "vfs/marker", "index/files.txt")
    Files.write(data.resolve("index/files.txt"), listOf("a.txt"))
    // This property names a ready-made folder of VFS and index data, which the start copies into
    // the project's own data folder.
    System.setProperty("on.disk.shared.index.with.vfs.root", data.toString())

    start(project)

    assertTrue(Files.exists(paths(project).vfsPath.resolve("marker")))
    assertEquals(listOf("a.txt"), indexedFiles(project))
    // The index switched to must be the project's own folder, not the forced source.
    assertEquals(paths(project).indexPath, CacheSwitcher.indexPath)
    // The key is the project's file URL. The label ends with a bare colon because the project is
    // its git root, so its path from the root is empty.
    assertEquals(SemanticLabel("https://localhost/forced.git:", "VCS", null),
                 LabeledPathService.getInstance().labeledPaths["file://$project"])
  }

  @Test
  fun secondStartKeepsExistingData() {
    val project = gitRepo("kept", "https://localhost/kept.git", "a.txt")
    start(project)
    assertEquals(listOf("a.txt"), indexedFiles(project))
    // The marker is added after the first start, so finding it after the second start shows that
    // the existing data was kept rather than rebuilt.
    files(paths(project).vfsPath, "marker")

    start(project)

    assertTrue(Files.exists(paths(project).vfsPath.resolve("marker")))
    assertEquals(listOf("a.txt"), indexedFiles(project))
  }

  @Test
  fun secondCloneCopiesTheCachesOfTheFirst() {
    val first = gitRepo("first", "https://localhost/same.git", "a.txt")
    val second = root.resolve("second")
    git(root, "clone", "-q", first.toString(), second.toString())
    // A clone's origin points at the first folder, so it is reset to the same URL;
    // KnownProjectDataService matches projects by URL and by path from root.
    git(second, "remote", "set-url", "origin", "https://localhost/same.git")
    start(first)
    // The marker is written only into the first project's data, so finding it in the second
    // project proves the data was copied.
    files(paths(first).vfsPath, "marker")

    start(second)

    assertTrue(Files.exists(paths(second).vfsPath.resolve("marker")))
    assertEquals(listOf("a.txt"), indexedFiles(second))
  }

  @Test
  fun laterLaunchOpensTheOtherProject() {
    val project = gitRepo("main", "https://localhost/main.git", "a.txt")
    val other = files(root.resolve("other"), "only-in-other.txt")

    // The second command line is read after the first start and adds the other folder's files to
    // the same index.
    start(project, laterLaunches = "project-with-shared-caches $other\n")

    assertEquals(listOf("a.txt", "only-in-other.txt"), indexedFiles(project))
  }

  @Test
  fun sourcesThatNameNothingUsableAreNotOffered() {
    val first = gitRepo("gone", "https://localhost/gone.git", "a.txt")
    start(first)
    // Deletes the first project's data, deepest paths first. dataExists then fails for it, so it
    // is no longer offered as a source.
    Files.walk(paths(first).dataPath).sorted(Comparator.reverseOrder()).forEach(Files::delete)
    val second = gitRepo("clone", "https://localhost/gone.git", ".idea/shared-caches.txt", "b.txt")
    // The file holds only a comment and a blank line, so the settings name no CDN.
    Files.write(second.resolve(".idea/shared-caches.txt"), listOf("# no CDN yet", ""))

    assertTrue(readSharedCachesSettingsDirectly(second)!!.projectTurbocharged.isEmpty())
    start(second)

    // The new VFS records must not mention the first project, showing that nothing came from it.
    assertFalse(Files.readString(paths(second).vfsPath.resolve("records.txt")).contains(first.toString()))
    assertEquals(listOf(".idea/shared-caches.txt", "b.txt"), indexedFiles(second))
  }
}
