// Stand-in for the error reporter (kept under its name): fail reports the message and returns.
package unnamed

import android.util.Log

object Errors {
  @JvmStatic
  fun fail(message: String) {
    Log.e("Errors", message)
  }
}
