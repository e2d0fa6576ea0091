// Stand-in for the on-device OCR library's executors (kept under its name).
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object OcrExecutors {
  @JvmField val MAIN_THREAD: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
