/*
 * Maps each distinct string to an integer id: a repeated string gets its existing id, and a new
 * string gets the next number.
 */
package com.intellij.indexing.shared.ultimate.git

class StringEnumerator(hash: Map<String, Int> = mapOf()) {
  private val hash: HashMap<String, Int> = HashMap(hash)

  fun enum(key: String): Int {
    val id = hash[key]
    if (id != null) {
      return id
    }
    // Starting from an empty map, the first id is 1, then 2.
    val newId = hash.size + 1
    hash[key] = newId
    return newId
  }

  fun complete(): Map<String, Int> {
    return HashMap(hash)
  }
}
