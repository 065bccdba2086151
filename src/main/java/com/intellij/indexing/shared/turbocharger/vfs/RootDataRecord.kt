/*
 * Immutable record that pairs an id and a line number with a payload.
 */
package com.intellij.indexing.shared.turbocharger.vfs

internal data class RootDataRecord<Data>(val id: Int, val lineNumber: Int, val data: Data)
