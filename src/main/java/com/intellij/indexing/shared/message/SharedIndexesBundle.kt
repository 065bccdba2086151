/*
 * Formats user-visible messages from the messages.SharedIndexesBundle resource bundle, which is
 * loaded once on first use, filling MessageFormat placeholders from params.
 */
package com.intellij.indexing.shared.message

import java.text.MessageFormat
import java.util.ResourceBundle

object SharedIndexesBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.SharedIndexesBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
