// Stand-in for the IDE host's command-line parser: `--name=value` options and `--name` flags; a required option
// that is missing fails when it is declared.
package com.intellij.platform.util

import java.nio.file.Path
import kotlin.properties.ReadOnlyProperty

class ArgsParser(private val args: List<String>) {
  inner class Arg(private val name: String, private val description: String) {
    private val value: String? = args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=')

    fun stringOrNull(): ReadOnlyProperty<Any?, String?> = ReadOnlyProperty { _, _ -> value }

    fun string(): ReadOnlyProperty<Any?, String> = required().let { ReadOnlyProperty { _, _ -> it } }

    fun file(): ReadOnlyProperty<Any?, Path> = Path.of(required()).let { ReadOnlyProperty { _, _ -> it } }

    fun flag(): ReadOnlyProperty<Any?, Boolean> = ReadOnlyProperty { _, _ -> "--$name" in args }

    private fun required(): String = value ?: throw IllegalArgumentException("Missing required argument --$name=<$description>")
  }

  fun arg(name: String, description: String): Arg = Arg(name, description)
}
