package com.intellij.indexing.shared.ultimate.git

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import git4idea.commands.Git
import git4idea.commands.GitCommand
import git4idea.commands.GitLineHandler
import git4idea.commands.GitLineHandlerListener
import java.nio.file.Path

object ProjectGitHelper {
  private val LOG = Logger.getInstance(ProjectGitHelper::class.java)

  /**
   * Execute an arbitrary Git command in the specified repository.
   */
  private fun runGitCommand(
    project: Project?,
    root: Path,
    command: GitCommand,
    params: List<String>,
    indicator: ProgressIndicator? = null,
    throwOnError: Boolean = true,
    stdoutLinesConsumer: (String) -> Unit
  ) {
    val startTime = System.currentTimeMillis()

    try {
      val handler = GitLineHandler(project, root.toFile(), command)
      handler.setIgnoreAuthenticationMode(AuthenticationMode.SILENT)
      handler.setWithMediator(false)
      handler.addParameters(*params.toTypedArray())
      handler.addLineListener(object : GitLineHandlerListener {
        override fun onLineAvailable(line: String, outputType: Key<*>) {
          // Checked per output line, so a long listing can be cancelled mid-stream.
          indicator?.checkCanceled()
          if (outputType == ProcessOutputTypes.STDOUT) {
            stdoutLinesConsumer(line)
          }
        }
      })

      val result = Git.getInstance().runCommandWithoutCollectingOutput(handler)
      if (throwOnError) {
        result.throwOnError()
      }
    }
    catch (t: Exception) {
      // Cancellation and other control-flow exceptions must propagate; every other failure is only
      // logged, so callers get whatever output arrived before the error.
      if (t is ControlFlowException) throw t

      LOG.debug("Shared Indexes Git command $command with $params failed ${t.message}", t)
    }
    finally {
      // Clamped to at least 1 ms so a sub-millisecond run is never logged as zero.
      val duration = (System.currentTimeMillis() - startTime).coerceAtLeast(1)
      LOG.info("Shared Indexes git ${command.name()} took ${StringUtil.formatDuration(duration)}")
    }
  }

  /**
   * Returns the list of commits, starting from the current HEAD in the specified Git repo.
   */
  fun logRecentCommits(project: Project?, root: Path, limit: Int = 2048): List<String> {
    // A linked set drops duplicate hashes while keeping git's topological order, newest first.
    val result = linkedSetOf<String>()

    runGitCommand(project, root, GitCommand.LOG, listOf("-$limit", "--topo-order", "--format=%H"),
                  stdoutLinesConsumer = { line ->
                    val text = line.trim()
                    if (text.isNotBlank()) {
                      // Lowercased so hashes compare equal regardless of the case git prints.
                      result.add(text.lowercase())
                    }
                  })

    return result.toList()
  }

  /**
   * Reports the file paths and corresponding git hashes of all files to the consumer.
   */
  fun logGitBlobHashes(project: Project, repo: Path, indicator: ProgressIndicator, consumer: (String, String) -> Unit) {
    runGitCommand(project, repo, GitCommand.LS_TREE, listOf("--full-tree", "-r", "HEAD"), indicator,
                  stdoutLinesConsumer = { line ->
                    // Each line is "<mode> <type> <hash>\t<path>".
                    val tabIndex = line.indexOf('\t')
                    if (tabIndex > 0) {
                      // The metadata before the tab must split into exactly mode, type and hash;
                      // anything else is skipped.
                      val meta = line.substring(0, tabIndex).split(" ")
                      // Only blobs are reported; submodule commit entries have type "commit" and
                      // are skipped.
                      if (meta.size == 3 && meta[1] == "blob") {
                        consumer(line.substring(tabIndex + 1), meta[2])
                      }
                    }
                  })
  }

  /**
   * Returns the list of modified files in the working tree.
   */
  fun logGitModifiedFiles(project: Project, repo: Path): Set<String> {
    val result = hashSetOf<String>()

    runGitCommand(project, repo, GitCommand.STATUS, listOf("--no-renames", "--porcelain=1", "--ignore-submodules"),
                  stdoutLinesConsumer = { line ->
                    // First two characters mean modification status.
                    // The third character is always a whitespace, no reason to check it.
                    // The remaining characters are: path to file, in quotes when it holds a space.
                    val path = line.substring(3).removeSurrounding("\"")
                    if (path.isNotBlank()) {
                      result.add(path)
                    }
                  })

    return result
  }

  /**
   *  Returns the repo remote URL.
   */
  fun getRepositoryUrl(repo: Path): String? {
    var result: String? = null

    runGitCommand(project = null, repo, command = GitCommand.CONFIG, listOf("--get", "remote.origin.url"),
                  stdoutLinesConsumer = {
                    if (!it.contains("fatal")) {
                      // Each stdout line overwrites the previous one, so the last line wins.
                      result = it
                    }
                  })

    return result
  }

  /**
   *  Returns the project path from the Git root.
   */
  fun getPathFromRoot(file: Path): String? {
    var result: String? = null

    runGitCommand(project = null, root = file, command = GitCommand.REV_PARSE, listOf("--show-prefix"),
                  stdoutLinesConsumer = {
                    if (!it.contains("fatal")) {
                      result = it
                    }
                  })

    return result
  }

  /**
   *  Returns the current HEAD commit from the Git repository.
   */
  fun getHead(file: Path): String? {
    var result: String? = null

    runGitCommand(project = null, file, GitCommand.REV_PARSE, listOf("HEAD"),
                  stdoutLinesConsumer = {
                    if (!it.contains("fatal")) {
                      result = it
                    }
                  })

    // Null when git printed nothing, failed, or every line contained "fatal".
    return result?.trim()
  }

  /**
   * Returns `true` when the path is inside a Git work tree.
   */
  fun isInsideWorkTree(file: Path): Boolean {
    var result: Boolean = false

    // Errors are not thrown here, so outside a repository the result stays false.
    runGitCommand(project = null, file, GitCommand.REV_PARSE, listOf("--is-inside-work-tree"),
                  throwOnError = false,
                  stdoutLinesConsumer = {
                    result = it.trim() == "true"
                  })

    return result
  }
}
