/*
 * Runs work on two shared coroutine scopes: a one-thread state scope for plain, delayed and
 * repeating tasks, and an I/O scope capped at four threads. Each launcher wraps the caller's block
 * so ordinary exceptions go to the caller's onError, while cancellation passes through so
 * cancelling the returned Job stops the work. State blocks never run in parallel, though they can
 * interleave at suspension points.
 */
package `in`.mellavo.admon.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Unified coroutine-based execution utility for Admon.
 * 
 * State work runs on a single-threaded view of Dispatchers.Default,
 * I/O work on a view of Dispatchers.IO limited to four threads.
 */
internal object ExecutorUtil {

    private val stateDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * SupervisorJob keeps one failed child from cancelling this scope and every other coroutine
     * launched on it.
     */
    private val stateScope =
        CoroutineScope(stateDispatcher + SupervisorJob())

    /**
     * At most four I/O blocks run at once; further launches wait for a free slot.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)

    private val ioScope =
        CoroutineScope(ioDispatcher + SupervisorJob())


    // ---------- FIRE AND FORGET  ----------

    /**
     * Launch a fire-and-forget operation with callback error handling.
     * Runs on the single-threaded state dispatcher.
     */
    fun launchState(
        block: suspend CoroutineScope.() -> Unit,
        onError: (Exception) -> Unit = {}
    ): Job =
        stateScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e // Always rethrow cancellation
            } catch (e: Exception) {
                // Only Exception subclasses reach onError; Errors such as OutOfMemoryError
                // propagate out of the coroutine.
                onError(e)
            }
        }

    /**
     * Launch operation that returns a result with callback.
     * Runs on the single-threaded state dispatcher.
     * Callback is invoked with the result; on error onError is invoked instead.
     */
    fun <T> launchState(
        block: suspend () -> T,
        callback: (T) -> Unit,
        onError: (Exception) -> Unit = {}
    ): Job = stateScope.launch {
        try {
            val result = block()
            // A throw from callback is caught below too, so onError can run after callback has
            // already started.
            callback(result)
        } catch (e: CancellationException) {
            throw e // Always rethrow cancellation
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Launch an operation on the I/O dispatcher.
     * Use for Network, database, and file system operations.
     */
    fun launchIO(
        block: suspend CoroutineScope.() -> Unit,
        onError: (Exception) -> Unit = {}
    ): Job =
        ioScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e // Always rethrow cancellation
            } catch (e: Exception) {
                onError(e)
            }
        }


    private val defaultScope =
        CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Launch an operation on the default dispatcher, for work that may run in parallel.
     */
    fun launchDefault(
        block: suspend CoroutineScope.() -> Unit,
        onError: (Exception) -> Unit = {}
    ): Job =
        defaultScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e // Always rethrow cancellation
            } catch (e: Exception) {
                onError(e)
            }
        }


    // ---------- DELAYED & SCHEDULED OPERATIONS ----------

    /**
     * Schedule a routine task.
     * Runs the task repeatedly with a delay between executions.
     * Returns the Job so it can be cancelled if needed.
     */
    fun scheduleRoutineTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        return stateScope.launch {
            try {
                // isActive is checked once per pass; delay also throws on cancellation, ending the
                // loop between runs.
                while (isActive) {
                    runnable()
                    delay(delayMillis)
                }
            } catch (e: Exception) {
                // The catch sits outside the loop, so the first failure stops all later runs: with
                // delayMillis 1000 and a throw on the third pass, onError runs once and no fourth
                // run happens.
                if (e !is CancellationException) {
                    onError(e)
                }
            }
        }
    }


    /**
     * Schedule a task.
     * Runs the task once after a specified delay.
     * Returns the Job so it can be cancelled if needed.
     */
    fun scheduleTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        return stateScope.launch {
            try {
                // Cancelling the Job during this wait throws CancellationException, so runnable
                // never runs and onError is skipped.
                delay(delayMillis)
                runnable()
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    onError(e)
                }
            }
        }
    }


}
