// Stand-in for the coroutine library of the IDE host: just the scope, dispatcher, withContext, future and await
// that the plug-in calls, written over kotlin.coroutines.
package kotlinx.coroutines

import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

interface CoroutineScope {
  val coroutineContext: CoroutineContext
}

fun CoroutineScope(context: CoroutineContext): CoroutineScope = object : CoroutineScope {
  // No Job is added here, unlike the library, which adds one when absent.
  override val coroutineContext = context
}

/** Resumes every continuation of its coroutines through the executor. */
fun Executor.asCoroutineDispatcher(): CoroutineContext =
  object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
      Continuation(continuation.context) { result -> execute { continuation.resumeWith(result) } }
  }

/** Runs the block in the caller's context plus [context], then resumes the caller in its own one. */
suspend fun <T> withContext(context: CoroutineContext, block: suspend () -> T): T = suspendCoroutine { caller ->
  block.startCoroutine(Continuation(caller.context + context) { caller.resumeWith(it) })
}
