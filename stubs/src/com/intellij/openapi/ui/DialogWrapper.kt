// Stand-in for the IDE host's dialog base: a modal Swing JDialog with the center panel and OK/Cancel buttons.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(project: Project?) {
  private val dialog = JDialog(null as java.awt.Frame?, true)
  private var ok = false

  var title: String
    get() = dialog.title
    set(value) {
      dialog.title = value
    }

  protected abstract fun createCenterPanel(): JComponent?

  protected fun init() {
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    listOf("OK" to true, "Cancel" to false).forEach { (text, result) ->
      buttons.add(JButton(text).apply { addActionListener { ok = result; dialog.dispose() } })
    }
    createCenterPanel()?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.pack()
    dialog.setLocationRelativeTo(null)
  }

  /** Shows the dialog and waits until it is closed; true when closed with OK. */
  fun showAndGet(): Boolean {
    dialog.isVisible = true
    return ok
  }
}
