/*
 * Drives BrowserChromeModule the way JS does, against a real RNCWebView page and a plain bar view
 * that the module finds by their nativeID tags. render() mounts both views and creates the event
 * view with react tag 7. It then attaches the page, configures the chrome, shows it fully and
 * makes the bar its mover. drag() scrolls the WebView and sends matching touch events with fake
 * time between steps, so the test controls both scroll distance and finger speed. Results are read
 * from bar.translationY and from the topBrowserChrome events JS would receive.
 */
package com.elnolin.learnwords.browserchrome

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.elnolin.learnwords.Js
import com.elnolin.learnwords.JsPromise
import com.facebook.react.R
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** BrowserChrome as JS drives it: a page WebView and a bar rendered with nativeIDs in the window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // PixelCopy's snapshot of the window
class BrowserChromeTest {
  private val activity = Js.start().get()
  private val module = Js.module<BrowserChromeModule>(activity, "BrowserChrome")
  private val themed = ThemedReactContext(Js.context(activity) as ReactApplicationContext, activity)
  private val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
  private val webView = RNCWebView(themed)
  private val page = FrameLayout(activity).apply { addView(webView); nativeId("page") }
  private val bar = View(activity).apply { nativeId("bar") }
  /**
   * The down time of the current gesture and the finger's current y, shared by drag() and touch()
   * so every event of one gesture carries the same down time.
   */
  private var t = 0L
  private var y = 0f

  /**
   * The tag React Native sets for a nativeID prop; attach("page") and setMover("bar") find the
   * views by it.
   */
  private fun View.nativeId(id: String) = setTag(R.id.view_tag_native_id, id)

  /**
   * Hands a fresh JsPromise to the module call and waits for its result.
   */
  private fun call(method: (Promise) -> Unit): Any? = JsPromise().also(method).await()

  /**
   * Advances the paused main looper's clock by ms, running what the module posted for that span,
   * such as snaps and cover holds.
   */
  private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun touch(action: Int) =
      webView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 10f, y, 0))

  /** A finger on the page that scrolls it by each step in turn, `ms` apart, and then lifts. */
  private fun drag(vararg steps: Int, ms: Long = 100, lift: Boolean = true) {
    // Each step moves the finger up by dy as the content scrolls down by dy, so finger speed is dy
    // / ms: 32 px in 100 ms is 320 px/s, in 10 ms 3200 px/s.
    t = SystemClock.uptimeMillis()
    y = 400f
    touch(MotionEvent.ACTION_DOWN)
    for (dy in steps) {
      run(ms)
      webView.scrollBy(0, dy)
      y -= dy
      touch(MotionEvent.ACTION_MOVE)
    }
    if (lift) touch(MotionEvent.ACTION_UP)
  }

  private fun events() = Js.events("topBrowserChrome")

  /**
   * Name, then react tag 7 of the view made in render(), then the JSON payload.
   */
  private fun event(shown: String, settled: Boolean) =
      "topBrowserChrome 7 {\"shown\":$shown,\"settled\":$settled}"

  @Before
  fun render() {
    content.addView(page, FrameLayout.LayoutParams(-1, -1))
    content.addView(bar, FrameLayout.LayoutParams(-1, 50))
    // KiokuChromeEvents as JS renders it, with react tag 7.
    Js.context(activity).getViewManager("KiokuChromeEvents")!!.createView(7, themed)
    run(50)
    assertEquals(true, call { module.attach("page", it) })
    assertEquals(true, call { module.configure(128.0, true, 200.0, 0.0, 1000.0, it) })
    call { module.setShown(1.0, false, it) }
    // With the mover from 0 to 100, translationY is 100 × (1 − shown): shown 0.375 gives 62.5,
    // shown 0 gives 100.
    assertEquals(true, call { module.setMover("bar", 0.0, 100.0, it) })
  }

  @Test
  fun theBarFollowsThePageScrollAndJsHearsOfIt() {
    drag(32, 48, lift = false)
    assertEquals(62.5f, bar.translationY) // ratio 1 - 80 / 128
    touch(MotionEvent.ACTION_UP)
    // Lifted at shown 0.375, the nearer end is hidden.
    run(300)
    assertEquals(100f, bar.translationY)
    // After setShown(1) of render(): each step of the drag, then the snap, settled at its end.
    val seen = events()
    assertEquals(listOf(event("0.75", false), event("0.375", false)), seen.subList(1, 3))
    assertEquals(event("0", true), seen.last())
    // Without a mover the bar keeps its last translationY while setShown still reports to JS.
    assertEquals(true, call { module.removeMover("bar", it) })
    assertEquals(true, call { module.setShown(1.0, false, it) })
    assertEquals(100f, bar.translationY)
    assertEquals(event("1", true), events().last())
  }

  @Test
  fun aDetachedPageIsCoveredUntilItDrawsAgain() {
    assertEquals(true, call { module.setCoverHold(200.0, it) })
    content.removeView(page)
    run(10)
    // Child 0 is the WebView; the ImageView cover is added after it once the page leaves the
    // window.
    assertEquals(ImageView::class.java, page.getChildAt(1).javaClass)
    content.addView(page)
    run(100)
    assertEquals(2, page.childCount) // drawn, and held 200 ms more
    run(200)
    assertEquals(1, page.childCount)
    val drawn = JsPromise().also { module.whenDrawn("page", 500.0, it) }
    run(50)
    assertEquals(true, drawn.await())
  }

  @Test
  fun aMissingPageIsNotFound() {
    assertEquals(false, call { module.attach("nothing", it) })
    assertEquals(false, call { module.whenDrawn("nothing", 100.0, it) })
  }

  @Test
  fun theBarMovesOnlyPastMinTravelInOneDirection() {
    call { module.configure(128.0, true, 200.0, 16.0, 1000.0, it) }
    // 8 + 8 is 16 px, not yet past minTravel 16, so the bar stays.
    drag(8, 8, lift = false)
    assertEquals(0f, bar.translationY)
    webView.scrollBy(0, 24) // 40 down, 24 past minTravel
    // 24 px past minTravel over the 128 range gives shown 1 − 24/128 = 0.8125, so translationY
    // 18.75.
    assertEquals(18.75f, bar.translationY)
    webView.scrollBy(0, -16) // the direction turns: travel starts again
    assertEquals(18.75f, bar.translationY)
    webView.scrollBy(0, -8)
    // 24 px up is 8 past minTravel: shown rises by 8/128 to 0.875, translationY 12.5.
    assertEquals(12.5f, bar.translationY)
  }

  @Test
  fun liftingSnapsToTheNearerEndOrTheFlingsDirection() {
    drag(32) // ratio .75: back to shown
    run(300)
    assertEquals(0f, bar.translationY)
    drag(40, 40) // ratio .375: hidden
    run(300)
    assertEquals(100f, bar.translationY)
    // From hidden, 32 px up gives shown 0.25; 32 px in 10 ms is 3200 px/s, against 320 px/s for
    // the 100 ms steps above.
    drag(-32, ms = 10) // ratio .25, but flung up at 3200 px/s: shown
    run(300)
    assertEquals(0f, bar.translationY)
    drag(32, ms = 10) // ratio .75, flung down: hidden
    run(300)
    assertEquals(100f, bar.translationY)
  }

  @Test
  fun disabledScrollMovesNothing() {
    // The second value false turns the scroll link off.
    call { module.configure(128.0, false, 200.0, 0.0, 1000.0, it) }
    val before = events().size
    drag(64, 64)
    run(300)
    assertEquals(0f, bar.translationY)
    assertEquals(before, events().size)
  }

  @Test
  fun setShownAtOnceOrOverSnapMs() {
    call { module.setShown(0.0, false, it) }
    assertEquals(100f, bar.translationY)
    assertEquals(event("0", true), events().last())
    val before = events().size
    call { module.setShown(1.0, true, it) }
    // With animate true the bar has not moved when setShown resolves; the 300 ms run covers the
    // animation.
    assertEquals(100f, bar.translationY)
    run(300)
    assertEquals(0f, bar.translationY)
    val steps = events().drop(before)
    // More than two events, all unsettled but the last.
    assertEquals(true, steps.size > 2 && steps.dropLast(1).all { it.endsWith("false}") })
    assertEquals(event("1", true), steps.last())
  }
}
