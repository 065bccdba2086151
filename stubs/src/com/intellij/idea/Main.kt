// Stand-in for the IDE host's launcher: `Main <command> [args]` runs the starter registered for the command in a
// META-INF/plugin.xml; an IDE starter then takes later launches, one `<command> <project>` line each, from stdin.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import java.io.BufferedReader
import java.util.concurrent.ExecutionException
import kotlin.system.exitProcess

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    try {
      start(args.toList(), System.`in`.bufferedReader())
    }
    catch (e: Throwable) {
      val cause = if (e is ExecutionException) e.cause ?: e else e
      System.err.println("Error: ${cause.message ?: cause}")
      exitProcess(1)
    }
    exitProcess(0)
  }

  fun start(args: List<String>, laterLaunches: BufferedReader) {
    val app = ApplicationManager.getApplication()
    val starter = app.extensions<ApplicationStarter>("com.intellij.appStarter").find { it.getCommandName() == args.firstOrNull() }
                  ?: throw IllegalArgumentException("No starter for command '${args.firstOrNull()}'")
    starter.premain(args)
    if (starter !is IdeStarter) {
      starter.main(args)
      return
    }
    starter.openProjectIfNeeded(args, app, object : AppLifecycleListener {}).get()
    if (starter.canProcessExternalCommandLine()) {
      laterLaunches.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach {
        starter.processExternalCommandLineAsync(it.split(Regex("\\s+")), null).get()
      }
    }
  }
}
