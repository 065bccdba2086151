// Stand-in for the host's annotations library: the two markers the plug-in uses.
package org.jetbrains.annotations

annotation class VisibleForTesting

class ApiStatus {
  annotation class Internal
}
