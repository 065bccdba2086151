// Stand-in for the IDE host's string utilities that the plug-in calls.
package com.intellij.openapi.util.text

object StringUtil {
  fun formatDuration(duration: Long): String =
    if (duration < 1000) "$duration ms" else "${duration / 1000} s ${duration % 1000} ms"
}
