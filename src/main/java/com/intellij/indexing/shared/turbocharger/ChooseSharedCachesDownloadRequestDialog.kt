/*
 * Shows a modal dialog with one radio button per request, in list order, and returns the request
 * whose button is selected when the dialog closes.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.ui.DialogWrapper
import java.awt.GridLayout
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton

/**
 * One radio button per request, the first selected. Must be created and shown on the UI thread.
 */
internal class ChooseSharedCachesDownloadRequestDialog(private val requests: List<SharedCachesRequest>) : DialogWrapper(null) {
  private val buttons = requests.map { JRadioButton(it.presentableString) }

  init {
    title = SharedIndexesBundle.message("dialog.title.choose.shared.caches")
    val group = ButtonGroup()
    buttons.forEach(group::add)
    // first() throws on an empty list, so at least one request must be passed. Preselecting it
    // means a selection always exists.
    buttons.first().isSelected = true
    // init() builds the UI through createCenterPanel, so the buttons and the title must be set
    // before this call.
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel(GridLayout(0, 1)).apply { buttons.forEach { add(it) } }

  fun getSelectedRequest(): SharedCachesRequest {
    showAndGet()
    // The lookup ignores the dialog's exit code, so cancelling still returns the button that was
    // selected at that moment.
    return requests[buttons.indexOfFirst { it.isSelected }]
  }
}
