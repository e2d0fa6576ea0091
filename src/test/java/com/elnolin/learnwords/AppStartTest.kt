package com.elnolin.learnwords

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts as Android starts it, and its host holds every module and view manager. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsWithEveryModuleAndTheLaunchCover() {
    val activity = Js.start().get()
    val context = Js.context(activity)
    assertSame(activity, context.currentActivity)
    val modules = listOf(
        "FocusGuard", "MicStream", "ApkPatch", "BrowserChrome", "LaunchCover", "WebFrames", "FrameOcr",
        "MediaProbe",
    )
    modules.forEach { assertNotNull(it, context.getNativeModule(it)) }
    assertNotNull(context.getViewManager("KiokuChromeEvents"))
    println("native modules: " + context.nativeModules.joinToString(", ") { it.getName() })
    println("view managers: " + context.viewManagers.joinToString(", ") { it.getName() })

    // The launch cover sits above the activity's content.
    val decor = activity.window.decorView as android.view.ViewGroup
    assertEquals(1000f, decor.getChildAt(decor.childCount - 1).elevation)

    // Back on API 31 and up goes to the default handler, which finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
