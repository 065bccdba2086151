// Stand-in for the IDE host's logger: prints to stderr; debug lines only with -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean
    get() = java.lang.Boolean.getBoolean("idea.log.debug")

  fun debug(message: String, t: Throwable? = null) {
    if (isDebugEnabled) print("DEBUG", message, t)
  }

  fun info(message: String) = print("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = print("WARN", message, t)

  /** Reports a failed assertion as an error and goes on. */
  fun assertTrue(value: Boolean, message: String): Boolean {
    if (!value) print("ERROR", "Assertion failed: $message", null)
    return value
  }

  private fun print(level: String, message: String, t: Throwable?) {
    System.err.println("$level - $category - $message" + (t?.let { " ($it)" } ?: ""))
  }

  companion object {
    fun getInstance(category: String) = Logger(category)

    fun getInstance(type: Class<*>) = Logger("#" + type.name)
  }
}

/** Marks exceptions that steer control (cancellation) and must not be logged away. */
interface ControlFlowException
