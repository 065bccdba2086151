/*
 * Declares the commands that the dump-shared-index starter dispatches to. Each one parses its own
 * options into a value of T, may set system properties, and then runs with that value.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser

/** A command of the `dump-shared-index` starter, chosen by its name. */
interface DumpSharedIndexCommand<T> {
  fun getCommandName(): String

  fun getCommandDescription(): String

  fun parseArgs(parser: ArgsParser): T

  fun disableUsualIndexing(): Boolean

  fun setupProperties()

  fun executeCommand(args: T, indicator: ProgressIndicator)

  companion object {
    // The starter finds commands through this extension point and matches args[1] against
    // getCommandName.
    val EP_NAME = ExtensionPointName<DumpSharedIndexCommand<*>>("com.intellij.indexing.shared.dumpSharedIndexCommand")
  }
}
