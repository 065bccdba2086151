/*
 * Checks ProjectGitHelper's git queries against what the git command itself reports, in a
 * repository with two commits, a submodule entry and a modified file. It also covers outcomes when
 * git fails, the git-backed hash provider that gives blob hashes only for tracked, unmodified
 * files, and StringEnumerator's numbering.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.SharedCachesTestCase
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class ProjectGitHelperTest : SharedCachesTestCase() {
  private val project get() = ProjectManager.getInstance().defaultProject

  @Test
  fun queriesGiveWhatGitSays() {
    val repo = gitRepo("repo", "https://localhost/git.git", "a.txt", "dir/b.txt")
    val firstCommit = git(repo, "rev-parse", "HEAD")
    // Adds a submodule entry (mode 160000) pointing at the first commit, so the blob listing below
    // must leave it out.
    git(repo, "update-index", "--add", "--cacheinfo", "160000,$firstCommit,submodule")
    files(repo, "c.txt")
    commit(repo)
    val head = git(repo, "rev-parse", "HEAD")
    // Changed after the commit, so a.txt is tracked but modified in the work tree.
    Files.writeString(repo.resolve("a.txt"), "changed")

    // Commits come newest first.
    assertEquals(listOf(head, firstCommit), ProjectGitHelper.logRecentCommits(null, repo))
    val blobs = HashMap<String, String>()
    ProjectGitHelper.logGitBlobHashes(project, repo, EmptyProgressIndicator()) { path, hash -> blobs[path] = hash }
    assertEquals(listOf("a.txt", "c.txt", "dir/b.txt"), blobs.keys.sorted())
    // The reported hash must equal git hash-object of the file.
    assertEquals(git(repo, "hash-object", "c.txt"), blobs["c.txt"])
    assertEquals(setOf("a.txt"), ProjectGitHelper.logGitModifiedFiles(project, repo))
    assertEquals("https://localhost/git.git", ProjectGitHelper.getRepositoryUrl(repo))
    // The path from the repository root ends with '/'.
    assertEquals("dir/", ProjectGitHelper.getPathFromRoot(repo.resolve("dir")))
    assertEquals(head, ProjectGitHelper.getHead(repo))
    assertTrue(ProjectGitHelper.isInsideWorkTree(repo.resolve("dir")))
    assertFalse(ProjectGitHelper.isInsideWorkTree(files(root.resolve("plain"), "x")))
  }

  @Test
  fun failingCommandGivesNoOutput() {
    val plain = files(root.resolve("plain"), "x")
    assertNull(ProjectGitHelper.getHead(plain))
    assertNull(ProjectGitHelper.getRepositoryUrl(plain))
    // A folder that does not exist gives an empty list instead of an exception.
    assertEquals(emptyList<String>(), ProjectGitHelper.logRecentCommits(null, root.resolve("missing")))
  }

  @Test
  fun trackedUnmodifiedFilesHaveTheirBlobHash() {
    val repo = gitRepo("hashes", null, "kept.txt", "changed file.txt")
    Files.writeString(repo.resolve("changed file.txt"), "changed")
    val outside = files(root.resolve("outside"), "x.txt")
    val provider = SharedIndexGitBackedHashProvider()
    fun hash(path: java.nio.file.Path) = provider.computeGitHash(VirtualFile(path.toString())) { blobs, file -> blobs.getHash(file) }

    assertEquals(git(repo, "hash-object", "kept.txt"), hash(repo.resolve("kept.txt")))
    // The modified file, whose name contains a space, gets no hash; neither does a file outside
    // any repository.
    assertNull(hash(repo.resolve("changed file.txt")))
    assertNull(hash(outside.resolve("x.txt")))
  }

  @Test
  fun stringEnumeratorNumbersKeysFromOne() {
    val enumerator = StringEnumerator()
    // Numbers start at 1 in first-seen order, and a repeated key keeps its number.
    assertEquals(listOf(1, 2, 1), listOf("a", "b", "a").map(enumerator::enum))
    val snapshot = enumerator.complete()
    enumerator.enum("c")
    // The map returned by complete must not change when enum is called later.
    assertEquals(mapOf("a" to 1, "b" to 2), snapshot)
  }
}
