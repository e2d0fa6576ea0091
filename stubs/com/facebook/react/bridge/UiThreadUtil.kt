// Stand-in for React Native's UiThreadUtil: runs work on the main looper.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
  private val main by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic fun isOnUiThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    if (isOnUiThread()) runnable.run() else main.post(runnable)
  }
}
