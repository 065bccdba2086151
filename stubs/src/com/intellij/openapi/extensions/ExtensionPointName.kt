// Stand-in for the IDE host's extension points: the extensions registered in META-INF/plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

class ExtensionPointName<T>(private val name: String) {
  val extensionList: List<T>
    get() = ApplicationManager.getApplication().extensions(name)
}
