// Stand-in for the IDE host's git integration: runs the real `git` in the handler's folder and hands each output
// line to the listeners.
package git4idea.commands

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.File
import java.io.InputStream
import kotlin.concurrent.thread

class GitCommand private constructor(private val name: String) {
  fun name(): String = name

  override fun toString(): String = name

  companion object {
    val LOG = GitCommand("log")
    val LS_TREE = GitCommand("ls-tree")
    val STATUS = GitCommand("status")
    val CONFIG = GitCommand("config")
    val REV_PARSE = GitCommand("rev-parse")
  }
}

interface GitLineHandlerListener {
  fun onLineAvailable(line: String, outputType: Key<*>)
}

class GitLineHandler(project: Project?, private val directory: File, private val command: GitCommand) {
  private val parameters = mutableListOf<String>()
  private val listeners = mutableListOf<GitLineHandlerListener>()

  /** The stand-in never asks for credentials, whatever the mode. */
  fun setIgnoreAuthenticationMode(mode: AuthenticationMode) {}

  fun setWithMediator(withMediator: Boolean) {}

  fun addParameters(vararg parameters: String) {
    this.parameters += parameters
  }

  fun addLineListener(listener: GitLineHandlerListener) {
    listeners += listener
  }

  internal fun run(): GitCommandResult {
    val builder = ProcessBuilder(listOf("git", command.name()) + parameters).directory(directory)
    builder.environment()["GIT_TERMINAL_PROMPT"] = "0"
    val process = builder.start()
    process.outputStream.close()
    val errors = mutableListOf<String>()
    fun read(stream: InputStream, type: Key<*>, lines: MutableList<String>?) = stream.bufferedReader().forEachLine { line ->
      lines?.add(line)
      listeners.forEach { it.onLineAvailable(line, type) }
    }
    val errorReader = thread { read(process.errorStream, ProcessOutputTypes.STDERR, errors) }
    read(process.inputStream, ProcessOutputTypes.STDOUT, null)
    errorReader.join()
    return GitCommandResult(process.waitFor(), command, errors)
  }
}

class GitCommandResult(private val exitCode: Int, private val command: GitCommand, private val errors: List<String>) {
  /**
   * Throws IllegalStateException with the collected stderr lines, unlike git4idea, whose
   * throwOnError throws VcsException.
   */
  fun throwOnError() {
    if (exitCode != 0) throw IllegalStateException("git $command exited with $exitCode: ${errors.joinToString("\n")}")
  }
}

class Git private constructor() {
  fun runCommandWithoutCollectingOutput(handler: GitLineHandler): GitCommandResult = handler.run()

  companion object {
    private val instance = Git()

    fun getInstance(): Git = instance
  }
}
