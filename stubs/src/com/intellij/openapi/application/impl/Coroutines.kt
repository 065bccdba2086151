// Stand-in for the IDE host's coroutine helpers: the Swing event thread as a dispatcher, and the exception handler
// element of the plug-in's scope.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.AppUIExecutor
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor
import javax.swing.SwingUtilities
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

fun AppUIExecutor.coroutineDispatchingContext(): CoroutineContext = Executor(SwingUtilities::invokeLater).asCoroutineDispatcher()

/** A failure of a coroutine started by future {} completes that future, so this element only marks the scope. */
class CoroutineExceptionHandlerImpl : AbstractCoroutineContextElement(CoroutineExceptionHandlerImpl) {
  companion object Key : CoroutineContext.Key<CoroutineExceptionHandlerImpl>
}
