/*
 * Suspends a coroutine until a Play services Task finishes. It then returns the result, rethrows
 * the task's exception, or cancels the coroutine. A task that is already complete is resolved
 * without suspending. Otherwise a completion listener on DirectExecutor resumes the continuation.
 */
package app.task

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T = awaitInternal(null)

/**
 * await always passes null, so cancelling the coroutine leaves the Task itself running.
 */
private suspend fun <T> Task<T>.awaitInternal(cancellationTokenSource: CancellationTokenSource?): T {
    if (isComplete) {
        val e = exception
        return if (e == null) {
            // A cancelled task without an exception surfaces as a CancellationException.
            if (isCanceled) throw CancellationException("Task $this was cancelled normally.") else result
        } else throw e
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(DirectExecutor) {
            val e = exception
            if (e == null) {
                // cont.cancel() makes the suspended caller receive a CancellationException.
                if (isCanceled) cont.cancel() else cont.resume(result)
            } else cont.resumeWithException(e)
        }

        if (cancellationTokenSource != null) {
            // Registered only when a token source is given, linking coroutine cancellation to the
            // Task.
            cont.invokeOnCancellation { cancellationTokenSource.cancel() }
        }
    }
}

/** Runs the completion listener on the thread that completes the task. */
private object DirectExecutor : java.util.concurrent.Executor {
    override fun execute(command: Runnable) = command.run()
}
