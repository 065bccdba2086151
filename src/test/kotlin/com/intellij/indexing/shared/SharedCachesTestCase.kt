package com.intellij.indexing.shared

import com.intellij.CacheSwitcher
import com.intellij.idea.Main
import com.intellij.indexing.shared.turbocharger.TurbochargedSharedIndexes
import com.intellij.indexing.shared.turbocharger.vfs.LabeledPathService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Each test gets its own folder, no labels and the default VFS and index folders. The system path is one for all
 * tests, as it is one for the host's whole run (extensions keep the paths they read when they are created).
 */
abstract class SharedCachesTestCase {
  @get:Rule
  val temp = TemporaryFolder()
  lateinit var root: Path

  @Before
  fun setUpHost() {
    // toRealPath resolves links in the temp path, so the test's paths equal the ones the code
    // derives.
    root = temp.root.toPath().toRealPath()
    // The system path is set before the switch below, so caches move under it.
    System.setProperty("idea.system.path", systemPath.toString())
    System.setProperty("idea.is.integration.test", "true")
    // Labels left by an earlier test would otherwise show up in this one.
    LabeledPathService.getInstance().clear()
    // The switch runs after the properties are set, so VFS and index use their default folders
    // under systemPath.
    CacheSwitcher.switchIndexAndVfs(reason = "test")
  }

  @After
  fun tearDownHost() {
    // These are the properties the tests or launches may set. Clearing them keeps one test from
    // steering the next.
    listOf("idea.is.integration.test", "on.disk.shared.index.with.vfs.root", "caches_dir", "index_root_path")
      .forEach(System::clearProperty)
    TurbochargedSharedIndexes.clearVfsConfigurationProperties()
  }

  /** As the launcher runs `Main <args>`, with [laterLaunches] as its standard input. */
  fun launch(vararg args: String, laterLaunches: String = "") {
    // Each launch starts with no labels, so assertions see only the labels this launch made.
    LabeledPathService.getInstance().clear()
    // Each line of laterLaunches reads as one more launch, e.g. "project-with-shared-caches /x\n".
    Main.start(args.toList(), BufferedReader(StringReader(laterLaunches)))
  }

  fun files(dir: Path, vararg files: String): Path {
    // Every file gets different content, "content of <name>", so their git hashes differ.
    files.forEach { Files.createDirectories(dir.resolve(it).parent); Files.writeString(dir.resolve(it), "content of $it") }
    return dir
  }

  /** A repository with one commit of [files] and, unless null, the remote [url]. */
  fun gitRepo(name: String, url: String?, vararg files: String): Path {
    val dir = files(Files.createDirectories(root.resolve(name)), *files)
    git(dir, "init", "-q")
    if (url != null) git(dir, "remote", "add", "origin", url)
    commit(dir)
    return dir
  }

  fun commit(dir: Path) {
    git(dir, "add", "-A")
    // The identity is passed per command, so committing works without any global git config.
    git(dir, "-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-q", "-m", "change")
  }

  fun git(dir: Path, vararg args: String): String {
    val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
    // Output is read before waiting so that a full pipe cannot stall git. Stderr is merged into
    // it.
    val output = process.inputStream.bufferedReader().readText()
    // Git must exit with 0 within 30 seconds. Otherwise the failure shows git's output.
    check(process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) { "git $args: $output" }
    return output.trim()
  }

  companion object {
    /**
     * Created once per JVM when the class loads and shared by every test.
     */
    val systemPath: Path = Files.createTempDirectory("system").toRealPath()
  }
}
