// Stand-in for the coroutine library's future bridge: future {} and CompletionStage.await().
package kotlinx.coroutines.future

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

/**
 * Without a dispatcher in the scope, the block starts on the calling thread, unlike kotlinx, which
 * falls back to Dispatchers.Default.
 */
fun <T> CoroutineScope.future(block: suspend CoroutineScope.() -> T): CompletableFuture<T> {
  val future = CompletableFuture<T>()
  block.startCoroutine(this, Continuation(coroutineContext) { result ->
    result.fold(future::complete, future::completeExceptionally)
  })
  return future
}

suspend fun <T> CompletionStage<T>.await(): T = suspendCoroutine { continuation ->
  whenComplete { value, error ->
    if (error == null) continuation.resume(value)
    else continuation.resumeWithException((error as? CompletionException)?.cause ?: error)
  }
}
