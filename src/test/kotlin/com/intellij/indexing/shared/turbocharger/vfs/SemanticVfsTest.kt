/*
 * Tests how folders get semantic labels (from a git remote or a given fallback) and how the root
 * partitioner turns local and jar paths into addresses such as [LABEL](name)/sub or
 * [MVN]($M2)/path. It also tests that labels added later take effect only after the next index and
 * VFS switch, and that SDK homes are found. A final test copies a VFS folder to a clone with the
 * same label and expects the copy's root record and child records to point at the clone's root id.
 * Several tests change system properties and restore them.
 */
package com.intellij.indexing.shared.turbocharger.vfs

import com.intellij.CacheSwitcher
import com.intellij.indexing.shared.SharedCachesTestCase
import com.intellij.indexing.shared.turbocharger.TurbochargedSharedIndexes
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import com.intellij.openapi.vfs.newvfs.persistent.PersistentFSImpl
import com.intellij.openapi.vfs.newvfs.persistent.SemanticLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.nio.file.Path

class SemanticVfsTest : SharedCachesTestCase() {
  /**
   * Getters, so each use fetches the service instead of holding one instance across switches.
   */
  private val labels get() = LabeledPathService.getInstance()
  private val partitioner get() = LocalFileSystemRootPartitioner.getInstance()
  private val local = LocalFileSystem.getInstance()

  @Test
  fun projectsAreLabelledByRepositoryOrDefault() {
    val repo = gitRepo("repo", "https://localhost/labels.git", "module/a.txt")
    val plain = files(root.resolve("plain"), "a.txt")

    // Inside a git work tree, the label is the remote URL plus the path from the repository root,
    // typed VCS, and the fallback argument is ignored.
    assertEquals(SemanticLabel("https://localhost/labels.git:module/", "VCS", null),
                 TurbochargedSharedIndexes.setProjectLabel(repo.resolve("module"), "ignored"))
    assertEquals(SemanticLabel("fallback", "LABEL", null), TurbochargedSharedIndexes.setProjectLabel(plain, "fallback"))
    assertNull(TurbochargedSharedIndexes.setProjectLabel(root.resolve("other"), null))
    // A folder that was never created gives null when no fallback is passed, but an Error when a
    // fallback is passed.
    assertThrows(Error::class.java) { TurbochargedSharedIndexes.setProjectLabel(root.resolve("other"), "fallback") }
  }

  @Test
  fun rootsMapToSemanticAddressesUntilTheVfsIsSwitched() {
    val home = System.getProperty("user.home")
    // Pointed at root so that $root/.m2/repository counts as the $M2 Maven repository; the old
    // value is restored in finally.
    System.setProperty("user.home", root.toString())
    try {
      val project = files(root.resolve("project"), "src/A.kt")
      labels.addLabel(project, "proj")
      labels.labeledPaths["file://$root/clone"] = SemanticLabel("proj", "LABEL", null)
      // The labels above take effect only here; see later below, which stays unaddressed until the
      // second switch.
      CacheSwitcher.switchIndexAndVfs(reason = "test")
      val jdk = SdkHomesSemanticAddressProvider().predefinedSemanticRoots.first()

      // Only the part after the repository folder is kept under the [MVN]($M2) prefix.
      assertEquals("[MVN](\$M2)/g/a.jar", partitioner.getSemanticAddress("$root/.m2/repository/g/a.jar", local))
      // SDK addresses are named after the provider's name for the first predefined root, followed
      // by the rest of the path.
      assertEquals("[SDK](${jdk.second.name})/lib", partitioner.getSemanticAddress(VirtualFileManager.extractPath(jdk.first) + "/lib", local))
      assertEquals("[LABEL](proj)/src", partitioner.getSemanticAddress("$project/src", local))
      // A path inside a jar of a labelled project keeps its !/ part after the label.
      assertEquals("[LABEL](proj)/lib.jar!/a/B.class", partitioner.getSemanticAddress("$project/lib.jar!/a/B.class", ArchiveFileSystem("jar")))
      assertNull(partitioner.getSemanticAddress("$root/elsewhere", local))
      assertNull(partitioner.getSemanticAddress("$root/clone/src", local))

      val later = files(root.resolve("later"), "a.txt")
      labels.addLabel(later, "later")
      assertNull(partitioner.getSemanticAddress("$later/a.txt", local))
      CacheSwitcher.switchIndexAndVfs(reason = "test")
      assertEquals("[LABEL](later)/a.txt", partitioner.getSemanticAddress("$later/a.txt", local))
    }
    finally {
      System.setProperty("user.home", home)
    }
  }

  @Test
  fun sdkHomesOfThisMachineAreLabelledByVersion() {
    val javaHome = Path.of(System.getProperty("java.home")).toRealPath()
    val roots = SdkHomesSemanticAddressProvider().predefinedSemanticRoots
    // Needs a JDK on this machine: every found root must hold bin/javac and be typed SDK, and the
    // running JVM's home must be among them, named by its java.version.
    assertTrue(roots.all { Files.isRegularFile(Path.of(VirtualFileManager.extractPath(it.first), "bin/javac")) && it.second.type == "SDK" })
    assertTrue(roots.any {
      Path.of(VirtualFileManager.extractPath(it.first)).toRealPath() == javaHome && it.second.name == System.getProperty("java.version")
    })
  }

  @Test
  fun cloneWithCopiedVfsTakesOverTheChildRecords() {
    // Sets system properties, among them idea.fs.roots.data.loader, which
    // clearVfsConfigurationProperties must remove at the end.
    TurbochargedSharedIndexes.setupVfsConfigurationProperties()
    val first = files(root.resolve("first"), "src/A.kt", "b.txt")
    val second = files(root.resolve("second"), "src/A.kt", "b.txt")
    labels.addLabel(first, "same")
    CacheSwitcher.switchIndexAndVfs(root.resolve("vfs1"), root.resolve("index1"), "test")
    val firstId = PersistentFSImpl.openRoot(first.toString())
    // Copies the whole first VFS so that the second switch starts from the first project's
    // records.
    copy(root.resolve("vfs1"), root.resolve("vfs2"))

    // Clears the labels so that only the second project holds the label same when the copy is
    // opened.
    labels.clear()
    labels.addLabel(second, "same")
    CacheSwitcher.switchIndexAndVfs(root.resolve("vfs2"), root.resolve("index2"), "test")
    val secondId = PersistentFSImpl.openRoot(second.toString())
    val storage = root.resolve("vfs2/roots.semantic")
    val lines = Files.readAllLines(storage)
    // The newest line of roots.semantic maps the clone's root id to the semantic URL and to the
    // real file URL, separated by ';'.
    assertEquals("$secondId file://[LABEL](same);file://$second", lines.last())
    assertEquals(listOf("$firstId", "$firstId"), childParents(root.resolve("vfs1")))
    // The copied child records must now name the clone's root as parent, while the original folder
    // still names the first root.
    assertEquals(listOf("$secondId", "$secondId"), childParents(root.resolve("vfs2")))

    PersistentFSImpl.openRoot(second.toString())
    // Opening the same root again must not append another line.
    assertEquals(lines, Files.readAllLines(storage))
    SemanticFsRootDataLoader().deleteRootRecord(storage, secondId)
    // Deleting by id removes just that root's line.
    assertEquals(lines.dropLast(1), Files.readAllLines(storage))
    TurbochargedSharedIndexes.clearVfsConfigurationProperties()
    assertNull(System.getProperty("idea.fs.roots.data.loader"))
  }

  /**
   * Takes the second space-separated field of each line of records.txt (the parent id) and drops
   * "0".
   */
  private fun childParents(vfs: Path) = Files.readAllLines(vfs.resolve("records.txt")).map { it.split(' ')[1] }.filter { it != "0" }

  /**
   * Files.walk lists a folder before its contents, so each folder exists before its files are
   * copied; the target folder must not exist yet.
   */
  private fun copy(from: Path, to: Path) = Files.walk(from).use { paths -> paths.forEach { Files.copy(it, to.resolve(from.relativize(it))) } }
}
