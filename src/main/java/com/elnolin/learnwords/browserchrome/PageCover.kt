package com.elnolin.learnwords.browserchrome

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap

/**
 * Covers a WebView with a snapshot while it is detached. The cover is removed once the page draws
 * again after reattaching.
 */
internal object PageCover {
  private const val TAG = "kioku-page-cover"

  // Backstop so a WebView that never draws doesn't leave the cover stuck.
  private const val FALLBACK_MS = 1500L

  // Extra time the cover stays after the page draws, clamped to [0, FALLBACK_MS] when used.
  @Volatile var holdMs: Long = 0

  private val main = Handler(Looper.getMainLooper())
  /**
   * Weak keys let a discarded WebView be collected; the Boolean is only a marker.
   */
  private val hooked = WeakHashMap<WebView, Boolean>()

  // Invokes `done` exactly once: with true after the WebView's next visual-state callback (when
  // the feature is supported), with false when timeoutMs passes first.
  fun whenDrawn(wv: WebView, timeoutMs: Long, done: (Boolean) -> Unit) {
    // Both paths reach finish through the main handler, so fired is only read and set on the main
    // thread.
    var fired = false
    val finish: (Boolean) -> Unit = { painted ->
      if (!fired) {
        fired = true
        done(painted)
      }
    }
    main.postDelayed({ finish(false) }, timeoutMs)
    if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
      // Re-posted to main so the visual-state callback and the timeout run on the same thread.
      WebViewCompat.postVisualStateCallback(wv, 0L) { main.post { finish(true) } }
    }
  }

  private fun onScreen(v: View): Boolean {
    // isShown ignores alpha, so each ancestor is checked too; one fully transparent ancestor means
    // nothing is visible.
    if (!v.isShown || v.width <= 0 || v.height <= 0) return false
    var view: View? = v
    while (view != null) {
      if (view.alpha <= 0f) return false
      view = view.parent as? View
    }
    return true
  }

  internal fun capture(wv: WebView) {
    // PixelCopy.request with a Window needs API 26.
    if (Build.VERSION.SDK_INT < 26) return
    if (!onScreen(wv)) return
    val activity = (wv.context as? ReactContext)?.currentActivity ?: return
    val window = activity.window ?: return
    val decor = window.decorView
    val location = IntArray(2).also { wv.getLocationInWindow(it) }
    val fullRegion = Rect(location[0], location[1], location[0] + wv.width, location[1] + wv.height)
    // The region is clipped to the decor. For example, a WebView at x = -100 with width 500 in a
    // 400-wide decor gives region 0..400.
    if (!fullRegion.intersect(0, 0, decor.width, decor.height) || fullRegion.isEmpty) return
    // This is where the visible part starts inside the WebView; in that example offsetX is 100.
    val offsetX = fullRegion.left - location[0]
    val offsetY = fullRegion.top - location[1]
    val bitmap =
        try {
          Bitmap.createBitmap(fullRegion.width(), fullRegion.height(), Bitmap.Config.ARGB_8888)
        } catch (_: OutOfMemoryError) {
          return
        }
    try {
      // The callback runs on main. On failure nothing is covered and the bitmap is left unused.
      PixelCopy.request(window, fullRegion, bitmap, { result ->
        if (result == PixelCopy.SUCCESS) cover(wv, bitmap, offsetX, offsetY)
      }, main)
    } catch (_: Exception) {
      // Best-effort: a rejected request just leaves the WebView uncovered.
    }
  }

  private fun cover(wv: WebView, bitmap: Bitmap, offsetX: Int, offsetY: Int) {
    val parent = wv.parent as? FrameLayout ?: return
    // Keeps at most one cover per parent.
    removeCover(parent)
    val imageView =
        ImageView(wv.context).apply {
          tag = TAG
          setImageBitmap(bitmap)
          scaleType = ImageView.ScaleType.FIT_XY
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    // Sized and placed like the captured region (not MATCH_PARENT), and laid out immediately so it
    // covers the WebView before the next layout pass.
    val lp =
        FrameLayout.LayoutParams(bitmap.width, bitmap.height).apply {
          leftMargin = offsetX
          topMargin = offsetY
        }
    parent.addView(imageView, lp)
    imageView.measure(
        View.MeasureSpec.makeMeasureSpec(bitmap.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(bitmap.height, View.MeasureSpec.EXACTLY),
    )
    imageView.layout(
        offsetX,
        offsetY,
        offsetX + bitmap.width,
        offsetY + bitmap.height,
    )
    // If the WebView reattached before the copy finished, the attach listener found no cover, so
    // removal is scheduled here.
    if (wv.isAttachedToWindow) uncoverWhenDrawn(wv)
  }

  private fun removeCover(parent: ViewGroup) {
    parent.findViewWithTag<View>(TAG)?.let { parent.removeView(it) }
  }

  // Removes the cover once the WebView has drawn, or after FALLBACK_MS at the latest.
  internal fun uncoverWhenDrawn(wv: WebView) {
    val parent = wv.parent as? ViewGroup ?: return
    val cover = parent.findViewWithTag<View>(TAG) ?: return
    whenDrawn(wv, FALLBACK_MS) {
      uncoverDelayed(cover, parent)
    }
  }

  // Removes the cover after an extra holdMs (clamped to [0, FALLBACK_MS]), whether or not the
  // WebView really painted. With holdMs 0 the cover goes right away.
  private fun uncoverDelayed(
      cover: View,
      parent: ViewGroup,
  ) {
    val delay = holdMs.coerceIn(0L, FALLBACK_MS)
    main.postDelayed({ removeIfAttached(cover, parent) }, delay)
  }

  private fun removeIfAttached(cover: View, parent: ViewGroup) {
    // The cover may already be gone or replaced, so only this exact child is removed.
    if (cover.parent === parent) parent.removeView(cover)
  }

  // Hooks this WebView once: it is covered with a snapshot when it detaches and uncovered once it
  // draws after reattaching.
  fun hook(wv: WebView) {
    // put returns the previous value; non-null means the listener was already added.
    if (hooked.put(wv, true) != null) return
    wv.addOnAttachStateChangeListener(
        object : View.OnAttachStateChangeListener {
          override fun onViewAttachedToWindow(v: View) {
            uncoverWhenDrawn(wv)
          }

          override fun onViewDetachedFromWindow(v: View) {
            capture(wv)
          }
        },
    )
  }
}
