/*
 * Runs the dump-shared-index application start by picking the registered command whose name equals
 * the second argument and handing it the remaining arguments through an ArgsParser.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.platform.util.ArgsParser

/**
 * `dump-shared-index <command> [--option=value ...]`: runs the [DumpSharedIndexCommand] named by args[1].
 */
class DumpSharedIndexStarter : ApplicationStarter {
  override fun getCommandName(): String = "dump-shared-index"

  override fun main(args: List<String>) {
    val commands = DumpSharedIndexCommand.EP_NAME.extensionList
    // args[0] is the starter's own name, so the command name is args[1]. A missing or unknown name
    // throws, and the message lists every registered command with its description.
    val command = commands.find { it.getCommandName() == args.getOrNull(1) }
                  ?: throw IllegalArgumentException("Unknown command '${args.getOrNull(1)}', expected one of: " +
                                                    commands.joinToString { "${it.getCommandName()} (${it.getCommandDescription()})" })
    // drop(2) strips the starter and command names, so the parser sees only the options.
    execute(command, ArgsParser(args.drop(2)))
  }

  /**
   * Generic so that the T returned by parseArgs reaches executeCommand typed; the steps run in
   * order: parse, set properties, execute with a new EmptyProgressIndicator.
   */
  private fun <T> execute(command: DumpSharedIndexCommand<T>, parser: ArgsParser) {
    val args = command.parseArgs(parser)
    command.setupProperties()
    command.executeCommand(args, EmptyProgressIndicator())
  }
}
