package com.elnolin.learnwords

import android.os.Bundle
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Plays the JS side: starts the app as Android starts it, and takes its modules by JS name. */
object Js {
  /** A new process's start; with [saved], a start that restores the activity's saved state. */
  fun start(saved: Bundle? = null): ActivityController<MainActivity> {
    // Robolectric keeps objects between tests: the launch cover's once-per-process flag is reset.
    val cover = Class.forName("com.elnolin.learnwords.launch.LaunchCover")
    cover.getDeclaredField("shownInProcess").apply { isAccessible = true }.set(cover.getField("INSTANCE").get(null), false)
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    return (if (saved == null) controller.setup() else controller.setup(saved)).also { idle() }
  }

  fun context(activity: MainActivity): ReactContext =
      (activity.application as MainApplication).reactHost.currentReactContext!!

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(activity: MainActivity, name: String): T =
      context(activity).getNativeModule(name) as T

  /** Runs what is due on the main looper. */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The events sent to JS so far, each "name payload", as the host logs them. */
  fun events(name: String): List<String> =
      ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }.filter { it.startsWith("$name ") }
}

/** A promise of the JS side's: holds what the module resolved or rejected. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) = settle(value, null)

  override fun reject(code: String?, message: String?) = settle(message, code)

  override fun reject(code: String?, throwable: Throwable?) = settle(throwable, code)

  override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(message, code)

  private fun settle(value: Any?, code: String?) {
    if (settled.count == 0L) return
    this.value = value
    this.code = code
    settled.countDown()
  }

  /** Waits, running the main looper meanwhile, until the module answers; returns the value. */
  fun await(timeoutMs: Long = 10_000): Any? {
    val end = System.currentTimeMillis() + timeoutMs
    while (!settled.await(5, TimeUnit.MILLISECONDS)) {
      Js.idle()
      assertTrue("no answer in $timeoutMs ms", System.currentTimeMillis() < end)
    }
    return value
  }
}
