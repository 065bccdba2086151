// Stand-in for the IDE host's lifecycle listener and command-line result types.
package com.intellij.ide

interface AppLifecycleListener

enum class CliResult { OK }
