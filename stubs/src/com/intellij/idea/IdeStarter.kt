// Stand-in for the IDE host's starter of the IDE frame: it opens the project named by args[1].
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

abstract class IdeStarter : ApplicationStarter {
  open fun openProjectIfNeeded(args: List<String>,
                               app: ApplicationEx,
                               lifecyclePublisher: AppLifecycleListener): CompletableFuture<*> =
    CompletableFuture.completedFuture(ProjectManagerEx.getInstanceEx().openProject(Path.of(args[1]), OpenProjectTask()))
}
