// Stand-in for the IDE host's small utility types: Pair, Key and the NlsContexts annotations.
package com.intellij.openapi.util

/**
 * Has no equals, so two Pairs holding equal values are compared by identity, unlike IntelliJ's
 * Pair.
 */
open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  companion object {
    @JvmStatic
    fun <A, B> create(first: A, second: B): Pair<A, B> = Pair(first, second)
  }
}

class Key<T>(private val name: String) {
  override fun toString(): String = name
}

class NlsContexts {
  @Target(AnnotationTarget.TYPE)
  annotation class Checkbox
}
