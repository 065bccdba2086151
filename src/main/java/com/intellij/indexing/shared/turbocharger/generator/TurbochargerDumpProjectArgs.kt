/*
 * Command-line arguments for the turbocharged project dump: the shared generate options,
 * project-opening options delegated to OpenProjectArgsImpl, an optional commit id and a required
 * project id.
 */
package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.indexing.shared.generator.MainGenerateArgs
import com.intellij.platform.util.ArgsParser
import com.intellij.warmup.util.OpenProjectArgs
import com.intellij.warmup.util.OpenProjectArgsImpl

class TurbochargerDumpProjectArgs(parser: ArgsParser) : MainGenerateArgs(parser), OpenProjectArgs by OpenProjectArgsImpl(parser) {
  val vcsCommitId: String? by parser.arg("commit", "source Version Control revision").stringOrNull()
  val projectId: String by parser.arg("project-id", "project identifier").string()

  /**
   * Hex of the low 32 bits of the current milliseconds, fixed when the args object is built, so
   * every temp path derived from it in one run matches.
   */
  val creationTimestamp = Integer.toHexString(System.currentTimeMillis().toInt())
}
