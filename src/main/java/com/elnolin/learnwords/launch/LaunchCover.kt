package com.elnolin.learnwords.launch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import com.elnolin.learnwords.R
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * Launch cover shown over the activity on app start.
 *
 * When the activity is restored it shows the last saved capture if that was taken at the current
 * window size, else a plain background in the splash color; on a fresh start it shows the splash
 * background with the logo. [capture] saves the screen for the next restore, and the cover goes
 * away on [hide] or after [TIMEOUT_MS] at the latest.
 */
internal object LaunchCover {
  private const val TIMEOUT_MS = 10_000L
  private const val LOGO_DP = 288
  private const val LOGO_MASK_DP = 192

  // "<width> <height>", written last after the image; matched against the live window size so a
  // differently-sized capture is skipped (never stretched) instead of shown wrong-shaped.
  private const val DIR = "launch"
  private const val SHOT = "last.jpg"
  private const val META = "last.txt"

  private val main = Handler(Looper.getMainLooper())
  /**
   * A single thread runs tasks in submit order, so a queued delete always precedes a later write.
   */
  private val io = Executors.newSingleThreadExecutor()
  private var cover: View? = null
  /**
   * Per-process flag, so a recreated activity doesn't get a second cover.
   */
  private var shownInProcess = false

  /** True when the current cover is a saved screen capture (see [show]). */
  @Volatile
  var showingPicture = false
    private set

  /**
   * Saves a capture of the current window for the next restored launch. The old capture is deleted
   * first on the single-thread [io] queue; on API 26+ (and while no cover is up) the window is
   * copied with PixelCopy and written from the same queue, so the write always follows the delete.
   */
  fun capture(activity: Activity) {
    val dir = File(activity.filesDir, DIR)
    // Queued before the checks below, so even when no new capture is taken, the stale one is gone
    // and the next restore uses the plain background.
    io.execute { deleteSaved(dir) }
    // While a cover is up, a copy would capture the cover itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || cover != null) return
    val window = activity.window ?: return
    val decor = window.decorView
    val w = decor.width
    val h = decor.height
    if (w <= 0 || h <= 0) return
    val bitmap = try {
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    } catch (_: OutOfMemoryError) {
      return
    }
    try {
      // Bitmap ownership passes to saveOnResult, which either recycles it or hands it to io.
      PixelCopy.request(
          window,
          bitmap,
          { result -> saveOnResult(bitmap, dir, w, h, result) },
          main
      )
    } catch (_: Exception) {
      // A rejected request never calls back, so the bitmap is released here.
      bitmap.recycle()
    }
  }

  /** Acts on a [capture] result: queues the heavy half or just recycles a failed copy. */
  private fun saveOnResult(bitmap: Bitmap, dir: File, w: Int, h: Int, result: Int) {
    if (result != PixelCopy.SUCCESS) {
      bitmap.recycle()
      return
    }
    // Compressing and writing stay off the main thread.
    io.execute { writeCapture(dir, w, h, bitmap) }
  }

  /** The blocking half of a capture: writes image-then-meta, then releases the bitmap. */
  private fun writeCapture(dir: File, w: Int, h: Int, bitmap: Bitmap) {
    try {
      dir.mkdirs()
      // Written under a temporary name and renamed, so a half-written JPEG never sits under SHOT.
      val tmp = File(dir, "$SHOT.part")
      FileOutputStream(tmp).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out) }
      tmp.renameTo(File(dir, SHOT))
      // META comes after the image; loadPicture checks META first.
      File(dir, META).writeText("$w $h")
    } catch (_: Exception) {
      // best-effort; a missing capture just means the next open uses the plain background
    } finally {
      bitmap.recycle()
    }
  }

  /** Deletes the saved capture and its meta. Safe to call repeatedly. */
  private fun deleteSaved(dir: File) {
    // Removed in reverse write order, so META disappears before its image.
    File(dir, META).delete()
    File(dir, SHOT).delete()
  }

  /** Removes the cover, fading it out when [fade] is set. No-op if absent. */
  fun hide(fade: Boolean) {
    main.post {
      val view = cover ?: return@post
      // Cleared before the fade, so a later hide (for example the timeout) is a no-op and
      // showingPicture is false at once.
      cover = null
      showingPicture = false
      val parent = view.parent as? ViewGroup
      if (fade) {
        view
            .animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction { removeFromGroup(view, parent) }
            .start()
      } else {
        parent?.removeView(view)
      }
    }
  }

  private fun removeFromGroup(view: View, parent: ViewGroup?) {
    parent?.removeView(view)
  }

  /**
   * Shows the cover over [activity], once per process. When [restored], it shows the saved capture
   * if it matches the window (see [LaunchCover]), else a plain background; otherwise the background
   * with the logo.
   */
  fun show(activity: Activity, restored: Boolean) {
    if (shownInProcess) return
    shownInProcess = true
    val window = activity.window
    val decor = window.decorView as ViewGroup
    val background = activity.getColor(R.color.splashscreen_background)

    val picture = if (restored) loadPicture(activity) else null

    val view: View =
        picture?.let {
          ImageView(activity).apply {
            setImageBitmap(it)
            scaleType = ImageView.ScaleType.FIT_XY
          }
        }
            ?: if (restored) {
              View(activity).apply { setBackgroundColor(background) }
            } else {
              // The plain background with the logo centered in it.
              FrameLayout(activity).apply {
                setBackgroundColor(background)
                val density = resources.displayMetrics.density
                // At density 2: logo 576 px, inset 96 px per side, oval 384 px across.
                val logoPx = (LOGO_DP * density).toInt()
                // Inset so the oval mask is LOGO_MASK_DP across inside the LOGO_DP logo.
                val maskInset = (density * ((LOGO_DP - LOGO_MASK_DP) / 2)).toInt()
                val logoView =
                    ImageView(activity).apply {
                      setImageResource(R.drawable.splashscreen_logo)
                      outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(v: View, outline: Outline) {
                          outline.setOval(
                              maskInset, maskInset, v.width - maskInset, v.height - maskInset)
                        }
                      }
                      clipToOutline = true
                    }
                addView(logoView, FrameLayout.LayoutParams(logoPx, logoPx, Gravity.CENTER))
              }
            }

    // Clickable so touches don't reach the UI underneath while covered.
    view.isClickable = true
    // High elevation draws it above the decor's other children.
    view.elevation = 1000f
    decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    cover = view
    showingPicture = picture != null
    // Backstop: fades the cover out even if hide is never called.
    main.postDelayed({ hide(true) }, TIMEOUT_MS)
  }

  /** Decodes the saved capture when it was taken at the window's current size, else null. */
  private fun loadPicture(activity: Activity): Bitmap? {
    return try {
      val dir = File(activity.filesDir, DIR)
      val meta = File(dir, META)
      if (!meta.exists()) return null
      // Expects "w h", for example "1080 2400". Malformed or short content throws and yields null.
      val (w, h) = meta.readText().trim().split(" ").map { it.toInt() }
      val (windowW, windowH) = windowSize(activity)
      // A size mismatch, for example after rotation, falls back to the plain background.
      if (w != windowW || h != windowH) return null
      // decodeFile returns null for a missing or unreadable image, which also gives the plain
      // background.
      BitmapFactory.decodeFile(File(dir, SHOT).path)
    } catch (_: Exception) {
      null
    }
  }

  private fun windowSize(activity: Activity): Pair<Int, Int> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Must match the decor size recorded at capture for a capture to be shown.
      val bounds = activity.windowManager.currentWindowMetrics.bounds
      bounds.width() to bounds.height()
    } else {
      val metrics = DisplayMetrics()
      @Suppress("DEPRECATION") // pre-R fallback; R+ uses currentWindowMetrics above
      activity.windowManager.defaultDisplay.getRealMetrics(metrics)
      metrics.widthPixels to metrics.heightPixels
    }
  }
}
