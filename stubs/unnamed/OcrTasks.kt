// Stand-in for the on-device OCR library's tasks (kept under its name): a task completes once with
// a result or a failure; listeners run on the executor they were added with, await blocks for it.
package unnamed

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object OcrTasks {
  @JvmStatic
  fun <T> await(task: Task<T>): T {
    task.done.await()
    task.failure?.let { throw ExecutionException(it) }
    @Suppress("UNCHECKED_CAST") return task.result as T
  }

  class Task<T> {
    internal val done = CountDownLatch(1)
    internal var result: T? = null
    internal var failure: Exception? = null
    private val listeners = ArrayList<() -> Unit>()

    fun addOnSuccess(executor: Executor, listener: (T) -> Unit): Task<T> = listen {
      @Suppress("UNCHECKED_CAST") if (failure == null) executor.execute { listener(result as T) }
    }

    fun addOnFailure(executor: Executor, listener: (Exception) -> Unit): Task<T> = listen {
      failure?.let { e -> executor.execute { listener(e) } }
    }

    private fun listen(call: () -> Unit): Task<T> {
      val now = synchronized(this) { (done.count == 0L).also { if (!it) listeners += call } }
      if (now) call()
      return this
    }

    internal fun complete(value: T?, error: Exception?) {
      val calls = synchronized(this) {
        result = value
        failure = error
        done.countDown()
        listeners.toList().also { listeners.clear() }
      }
      calls.forEach { it() }
    }
  }
}
