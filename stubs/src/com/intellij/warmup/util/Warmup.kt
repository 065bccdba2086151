// Stand-in for the IDE host's warm-up utilities: console output, the project-dir argument and opening the project.
package com.intellij.warmup.util

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.util.ArgsParser
import java.nio.file.Path

object ConsoleLog {
  fun info(message: String) = println(message)
}

interface OpenProjectArgs {
  val projectDir: Path
}

class OpenProjectArgsImpl(parser: ArgsParser) : OpenProjectArgs {
  override val projectDir: Path by parser.arg("project-dir", "project folder").file()
}

fun importOrOpenProject(args: OpenProjectArgs, indicator: ProgressIndicator): Project =
  ProjectManagerEx.getInstanceEx().openProject(args.projectDir, OpenProjectTask())!!

/** Opening a project in the stand-in runs nothing in the background, so there is nothing to wait for. */
fun waitUntilProgressTasksAreFinishedOrFail() {}
