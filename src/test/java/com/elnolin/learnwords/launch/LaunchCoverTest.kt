/*
 * Tests the cover MainActivity puts over its window at launch, found as the decor child with
 * elevation 1000. A fresh start shows the splash logo on the splash background until a timeout
 * removes it. Leaving the activity saves last.jpg and its "width height" in last.txt under
 * files/launch. A start with a saved Bundle shows that picture only when the size matches, and
 * otherwise the plain background. LaunchCoverModule's showingPicture reports whether the picture
 * is up, and hide removes the cover at once or after a fade.
 */
package com.elnolin.learnwords.launch

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.elnolin.learnwords.Js
import com.elnolin.learnwords.JsPromise
import com.elnolin.learnwords.MainActivity
import com.elnolin.learnwords.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchCoverTest {
  private fun cover(activity: MainActivity): View? {
    val decor = activity.window.decorView as ViewGroup
    // Null once the cover has left the decor view.
    return (0 until decor.childCount).map { decor.getChildAt(it) }.firstOrNull { it.elevation == 1000f }
  }

  private fun showingPicture(activity: MainActivity): Any? =
      JsPromise().also { Js.module<LaunchCoverModule>(activity, "LaunchCover").showingPicture(it) }.await()

  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun launchDir(activity: MainActivity) = File(activity.filesDir, "launch")

  @Test
  fun freshStartShowsTheLogoCoverUntilItTimesOut() {
    val activity = Js.start().get()
    val cover = cover(activity) as FrameLayout
    assertEquals(activity.getColor(R.color.splashscreen_background), (cover.background as ColorDrawable).color)
    val logo = cover.getChildAt(0) as ImageView
    assertEquals(Gravity.CENTER, (logo.layoutParams as FrameLayout.LayoutParams).gravity)
    assertEquals(R.drawable.splashscreen_logo, shadowOf(logo.drawable).createdFromResId)
    assertEquals(false, showingPicture(activity))

    // Still up at 9 s, gone by 10.5 s.
    idleFor(9_000)
    assertTrue(cover.parent != null)
    idleFor(1_500)
    assertNull(cover(activity))
  }

  @Test
  fun leavingSavesACaptureThatARestoredStartOfTheSameSizeShows() {
    val first = Js.start()
    // hide(false) takes the cover away at once, before the pause below.
    Js.module<LaunchCoverModule>(first.get(), "LaunchCover").hide(false)
    Js.idle()
    assertNull(cover(first.get()))
    first.pause()
    val meta = File(launchDir(first.get()), "last.txt")
    val end = System.currentTimeMillis() + 5_000
    // Polls up to 5 s of wall time, idling between looks, until last.txt appears.
    while (!meta.exists() && System.currentTimeMillis() < end) Js.idle()
    val decor = first.get().window.decorView
    // The saved size is the decor view's, which a restored start compares against its own.
    assertEquals("${decor.width} ${decor.height}", meta.readText())
    assertTrue(File(launchDir(first.get()), "last.jpg").length() > 0)

    // A non-null Bundle makes this a restored start, the case where a saved capture is used.
    val restored = Js.start(Bundle()).get()
    assertTrue(cover(restored) is ImageView)
    assertEquals(true, showingPicture(restored))

    // hide with a fade: at once no picture is reported, the view goes when the fade ends.
    Js.module<LaunchCoverModule>(restored, "LaunchCover").hide(true)
    Js.idle()
    assertEquals(false, showingPicture(restored))
    idleFor(500)
    assertNull(cover(restored))
  }

  @Test
  fun restoredStartWithoutAMatchingCaptureShowsThePlainBackground() {
    val activity = Js.start().get()
    val dir = launchDir(activity).apply { mkdirs() }
    File(dir, "last.jpg").writeBytes(ByteArray(10))
    // A size of 1 × 1 does not match the window, so the saved picture is passed over.
    File(dir, "last.txt").writeText("1 1")

    val otherSize = Js.start(Bundle()).get()
    val cover = cover(otherSize)!!
    // Neither the logo cover nor the picture: a plain View with the splash color.
    assertFalse(cover is ImageView || cover is FrameLayout)
    assertEquals(activity.getColor(R.color.splashscreen_background), (cover.background as ColorDrawable).color)
    assertEquals(false, showingPicture(otherSize))
  }
}
