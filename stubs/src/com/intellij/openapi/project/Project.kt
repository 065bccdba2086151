// Stand-in for the IDE host's project and project manager.
package com.intellij.openapi.project

import com.intellij.openapi.project.ex.ProjectManagerEx

class Project {
  @Volatile var isDisposed: Boolean = false
}

open class ProjectManager {
  val defaultProject: Project = Project()

  fun forceCloseProject(project: Project): Boolean {
    project.isDisposed = true
    return true
  }

  companion object {
    fun getInstance(): ProjectManager = ProjectManagerEx.getInstanceEx()
  }
}
