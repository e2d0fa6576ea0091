package com.elnolin.learnwords.webframes

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.ScriptHandler
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.util.ReactFindViewUtil
import com.reactnativecommunity.webview.RNCWebView

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import unnamed.RequestFilter
import unnamed.WebRequests

// Per-tab WebView controls surfaced to JS as the WebFrames native module.
class WebFramesModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    // Level reported to JS for onLowMemory.
    const val LOW_MEMORY_LEVEL = 100

    const val NAME = "WebFrames"

    // Whether this launch restored a previous state; reported by processInfo.
    @JvmStatic
    var restoredLaunch: Boolean = false
  }

  override fun getName(): String = NAME

  private fun browserViews(): List<WebView> {
    val activity = reactContext.currentActivity ?: return emptyList()
    val root = activity.window?.decorView ?: return emptyList()
    val views = mutableListOf<WebView>()
    collect(root, views)
    return views
  }

  private fun collect(view: View, out: MutableList<WebView>) {
    // Does not descend into an RNCWebView, so WebViews nested in one are not collected; plain
    // WebViews never are.
    if (view is RNCWebView) {
      out.add(view)
    } else if (view is ViewGroup) {
      for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }
  }

  // Document-start scripts currently registered per WebView (script hash +
  // registration handle), so reinstalling replaces rather than stacks scripts.
  private val installed = WeakHashMap<WebView, Pair<Int, ScriptHandler?>>()

  @ReactMethod
  fun isSupported(promise: Promise) {
    promise.resolve(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
  }

  // Registers a document-start script for all origins on every open WebView
  // and resolves the number of WebViews. A WebView that already has the same
  // script keeps it.
  @ReactMethod
  fun install(script: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
          promise.resolve(0)
          return@runOnUiThread
        }
        // Scripts are compared by hash. The same script keeps its existing registration; a
        // different one removes the old handle first, so scripts never stack on a view.
        val hash = script.hashCode()
        var count = 0
        browserViews().forEach { view ->
          val existing = installed[view]
          if (existing == null || existing.first != hash) {
            existing?.second?.remove()
            val handler = WebViewCompat.addDocumentStartJavaScript(view, script, setOf("*"))
            installed[view] = Pair(hash, handler)
          }
          // Counts every view found, whether its script was just registered or kept.
          count += 1
        }
        promise.resolve(count)
      } catch (e: Exception) {
        promise.reject("webframes_install", e)
      }
    }
  }

  // Installs the script on one WebView; resolves false when the feature is
  // unsupported or the view is not found.
  @ReactMethod
  fun installInto(nativeId: String, script: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
          promise.resolve(false)
          return@runOnUiThread
        }
        val view = viewFor(nativeId)
        if (view == null) {
          promise.resolve(false)
        } else {
          val hash = script.hashCode()
          val existing = installed[view]
          if (existing == null || existing.first != hash) {
            existing?.second?.remove()
            installed[view] = Pair(hash, WebViewCompat.addDocumentStartJavaScript(view, script, setOf("*")))
          }
          promise.resolve(true)
        }
      } catch (e: Exception) {
        promise.reject("webframes_install", e)
      }
    }
  }

  // File work (state and preview writes, reads, deletes) runs in order on
  // one daemon thread, off the UI thread.
  private val files = Executors.newSingleThreadExecutor { r ->
    Thread(r, "webframes-files").apply { isDaemon = true }
  }

  // Saved-state path + write through the files executor.
  private fun stateDir(): File = File(reactContext.filesDir, "webview-state")

  /**
   * Null for an invalid key. isLetterOrDigit also accepts non-ASCII letters and digits; with no
   * '.' or '/', a key can never name a parent directory or a nested path.
   */
  private fun stateFile(key: String): File? =
    if (validKey(key)) File(stateDir(), key) else null

  // Store keys double as filenames: 1 to 64 letters, digits, '-' or '_'.
  private fun validKey(key: String): Boolean =
    key.isNotEmpty() && key.length <= 64 && key.all { it.isLetterOrDigit() || it == '-' || it == '_' }

  // --------------------------------------------------------------------
  // Saved-state file writes — atomic replace, so an interrupted write can
  // never leave a half-written state file
  // --------------------------------------------------------------------

  // Writes via temp file + rename (atomic on one filesystem).
  @Throws(IOException::class)
  private fun writeReplacing(file: File, bytes: ByteArray) {
    // The directory may not exist before the first write.
    file.parentFile?.mkdirs()
    // A fresh temp name per call; the rename then swaps the whole file in at once.
    val temp = File("${file.path}.${System.nanoTime()}.tmp")
    try {
      temp.outputStream().use { it.write(bytes) }
      if (!temp.renameTo(file)) throw IOException("rename failed: ${file.name}")
    } finally {
      // After a successful rename the temp no longer exists, so this deletes it only when writing
      // or renaming failed.
      if (temp.exists()) temp.delete()
    }
  }

  // --------------------------------------------------------------------
  // Internal blocking — requests whose host (or a parent domain) is on the
  // loaded blocklist get an empty 204 response.
  // --------------------------------------------------------------------

  @Volatile private var blockedHosts: Set<String> = emptySet()

  @Volatile private var exemptSites: Set<String> = emptySet()

  @Volatile private var blockingOn = false

  @Volatile private var liveKeys: Set<String>? = null
  private val blockedCount = AtomicInteger()

  private fun withoutFragment(url: String): String = url.substringBefore('#')

  // Host matches if it or any parent domain is in the set.
  private fun hostIn(host: String, hosts: Set<String>): Boolean {
    // Checks the host, then each parent: "a.b.example.com" tries "a.b.example.com",
    // "b.example.com", "example.com" and "com". Surrounding dots are trimmed; set entries must
    // already be lowercase to match.
    var h = host.lowercase().trim('.')
    while (true) {
      if (hosts.contains(h)) return true
      val dot = h.indexOf('.')
      // Stops when no dot remains, or at a trailing dot, which would leave an empty label.
      if (dot < 0 || dot == h.length - 1) return false
      h = h.substring(dot + 1)
    }
  }

  /**
   * A null result blocks nothing and leaves the counter untouched.
   */
  private val requestFilter = RequestFilter { _, frameUrl, request ->
    if (!blockingOn) return@RequestFilter null
    val host = request.url.host ?: return@RequestFilter null
    // Exempt sites, and a page's requests to its own host, are never blocked.
    val frameHost = frameUrl?.let { runCatching { Uri.parse(it).host }.getOrNull() }
    // The exemption is decided by the page's host, not the request's, so a page on an exempt site
    // loads everything. Only the exact page host (any case) is let through; its subdomains are
    // still checked against the blocklist.
    if (frameHost != null &&
      (hostIn(frameHost, exemptSites) || frameHost.equals(host, ignoreCase = true))) {
      return@RequestFilter null
    }
    if (!hostIn(host, blockedHosts)) return@RequestFilter null
    blockedCount.incrementAndGet()
    WebResourceResponse(
      "text/plain", "utf-8", 204, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)),
    )
  }

  // Number of requests blocked since the last call; resets the counter.
  @ReactMethod
  fun takeBlockedCount(promise: Promise) {
    // getAndSet reads and resets in one step, so a block counted between the read and the reset is
    // not lost.
    promise.resolve(blockedCount.getAndSet(0))
  }

  // Parses a blocklist file (one host per line, '#' comment lines) off the
  // main thread, then installs the request filter.
  @ReactMethod
  fun loadBlocklist(path: String, promise: Promise) {
    Thread {
      try {
        val hosts = HashSet<String>()
        File(path.removePrefix("file://")).forEachLine { line ->
          val t = line.trim().lowercase()
          if (t.isEmpty() || t.startsWith("#")) return@forEachLine
          hosts.add(t)
        }
        // The set is filled locally and published in one volatile write, so the filter never sees
        // a partly loaded list. Lines are lowercased to match hostIn.
        blockedHosts = hosts
        // Loading a list installs the filter but does not enable it; blockingOn still gates every
        // request.
        WebRequests.filter = requestFilter
        promise.resolve(hosts.size)
      } catch (e: Exception) {
        promise.reject("webframes_blocklist", e)
      }
    }.start()
  }

  @ReactMethod
  fun setBlocking(enabled: Boolean, exempt: ReadableArray, promise: Promise) {
    // Lowercased because hostIn lowercases only the host it tests, not the set; null entries are
    // dropped.
    exemptSites = List(exempt.size()) { exempt.getString(it)?.lowercase() }
      .filterNotNull().toSet()
    blockingOn = enabled
    // Disabling leaves the filter installed; with blockingOn false it returns null for every
    // request.
    if (enabled) WebRequests.filter = requestFilter
    promise.resolve(true)
  }

  // --------------------------------------------------------------------
  // Renderer-process priority
  // --------------------------------------------------------------------

  @ReactMethod
  fun setRendererPriority(priority: Int, waivedWhenNotVisible: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // setRendererPriorityPolicy needs API 26; older devices report 0 views.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          promise.resolve(0)
          return@runOnUiThread
        }
        val views = browserViews()
        for (v in views) {
          v.setRendererPriorityPolicy(priority, waivedWhenNotVisible)
        }
        promise.resolve(views.size)
      } catch (e: Exception) {
        promise.reject("webframes_priority", e)
      }
    }
  }

  // Deletes saved states and previews whose key is not in keep. The keep set
  // is published first, so a capture for a dropped key that finishes later
  // is discarded instead of written.
  @ReactMethod
  fun pruneStates(keep: ReadableArray, promise: Promise) {
    val keys = List(keep.size()) { keep.getString(it) }.filterNotNull().filter { validKey(it) }
    val keepSet = keys.toSet()
    // Published before the prune is queued, so a save or capture already waiting on the files
    // thread checks isLive against this set when it runs, and is dropped if its key is gone.
    liveKeys = keepSet
    files.execute {
      try {
        var deleted = 0
        // Temps are always deleted; no write can be mid-flight because writes share this single
        // thread.
        stateDir().listFiles()?.forEach { file ->
          if ((file.name.endsWith(".tmp") || !keepSet.contains(file.name)) && file.delete()) {
            deleted += 1
          }
        }
        // Previews are named "<key>.<millis>.jpg"; sweep temps and entries
        // whose key is no longer live.
        previewDir().listFiles()?.forEach { file ->
          val referenced = !file.name.endsWith(".tmp") &&
            keepSet.contains(file.name.substringBefore('.'))
          // Keys contain no '.', so the text before the first dot is the whole key:
          // "tab1.1700.jpg" gives "tab1".
          if (!referenced && file.delete()) deleted += 1
        }
        promise.resolve(deleted)
      } catch (e: Exception) {
        promise.reject("webframes_prune", e)
      }
    }
  }

  // --------------------------------------------------------------------
  // Process trim-memory events — re-emitted to JS as WebFramesTrimMemory
  // --------------------------------------------------------------------

  private fun emit(name: String, value: Any?) {
    try {
      // Events are dropped while no React instance is active, and any emit failure is swallowed so
      // a memory callback never throws.
      if (reactContext.hasActiveReactInstance()) {
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(name, value)
      }
    } catch (_: Exception) {
    }
  }

  private fun emitTrim(level: Int) = emit("WebFramesTrimMemory", level)

  private val memoryCallbacks = object : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onLowMemory() = emitTrim(LOW_MEMORY_LEVEL)

    override fun onTrimMemory(level: Int) = emitTrim(level)
  }

  /**
   * Must stay below memoryCallbacks: properties and init blocks run in textual order, and
   * registering earlier would pass null. Paired with the unregister in invalidate.
   */
  init {
    reactContext.applicationContext.registerComponentCallbacks(memoryCallbacks)
  }

  // --------------------------------------------------------------------
  // Wakeups — one-shot timers on the main thread that emit WebFramesWakeup
  // with their id; setting an id again replaces its pending timer
  // --------------------------------------------------------------------

  private val wakeups = HashMap<String, Runnable>()

  @ReactMethod
  fun setWakeup(id: String, delayMs: Double, promise: Promise) {
    // wakeups is touched only on the main thread through handler, so it needs no lock.
    handler.post {
      val previous = wakeups.remove(id)
      // Setting an id again cancels its earlier timer first.
      if (previous != null) handler.removeCallbacks(previous)
      val wakeup = Runnable {
        // Removes itself before emitting, so cancelWakeup after firing resolves false.
        wakeups.remove(id)
        emit("WebFramesWakeup", id)
      }
      wakeups[id] = wakeup
      // The fraction is truncated: 1500.9 waits 1500 ms.
      handler.postDelayed(wakeup, delayMs.toLong())
      promise.resolve(true)
    }
  }

  // Resolves whether a pending wakeup was cancelled.
  @ReactMethod
  fun cancelWakeup(id: String, promise: Promise) {
    handler.post {
      val pending = wakeups.remove(id)
      if (pending != null) handler.removeCallbacks(pending)
      promise.resolve(pending != null)
    }
  }

  // --------------------------------------------------------------------
  // Per-frame WebView saved-state persistence, so back history survives
  // process death
  // --------------------------------------------------------------------

  // Finds the WebView under the view with the given nativeID.
  private fun viewFor(nativeId: String): WebView? {
    val activity = reactContext.currentActivity ?: return null
    val root = activity.window?.decorView ?: return null
    val found = ReactFindViewUtil.findView(root, nativeId) ?: return null
    val views = mutableListOf<WebView>()
    collect(found, views)
    // The first RNCWebView in depth-first order, which may be the found view itself.
    return views.firstOrNull()
  }

  // saveState holds the UI thread just long enough to snapshot the live
  // WebView; the write happens on the files thread. Resolves the saved
  // history size (0 when nothing was saved).
  @ReactMethod
  fun saveState(nativeId: String, key: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val view = viewFor(nativeId)
        val file = stateFile(key)
        if (view == null || file == null) {
          promise.resolve(0)
          return@runOnUiThread
        }
        // Serialize to bytes here, on the UI thread; the files thread only
        // writes them.
        val bundle = Bundle()
        // A null or empty list saves nothing and leaves the key's existing file as it is.
        val list = view.saveState(bundle)
        if (list == null || list.size == 0) {
          promise.resolve(0)
          return@runOnUiThread
        }
        val bytes = Parcel.obtain().run {
          try {
            writeBundle(bundle)
            marshall()
          } finally { recycle() }
        }
        val size = list.size
        files.execute {
          // A prune since the snapshot may have dropped this key; the write is skipped and 0
          // resolved.
          if (!isLive(key)) {
            promise.resolve(0)
            return@execute
          }
          try {
            writeReplacing(file, bytes)
            promise.resolve(size)
          } catch (e: Exception) {
            promise.reject("webframes_save", e)
          }
        }
      } catch (e: Exception) {
        promise.reject("webframes_save", e)
      }
    }
  }

  // Restores a saved snapshot into the live WebView. Resolves true only when
  // a restore actually ran. Only restores into a WebView with no history of
  // its own.
  @ReactMethod
  fun restoreState(nativeId: String, key: String, promise: Promise) = restore(nativeId, key, null, promise)

  // Like restoreState, but loads expectedUrl when the restored current
  // entry's URL (ignoring the fragment) differs from it. An empty
  // expectedUrl skips the check.
  @ReactMethod
  fun restoreStateChecked(nativeId: String, key: String, expectedUrl: String, promise: Promise) =
    restore(nativeId, key, expectedUrl.ifEmpty { null }, promise)

  private fun restore(nativeId: String, key: String, expectedUrl: String?, promise: Promise) {
    val file = stateFile(key)
    if (file == null) {
      promise.resolve(false)
      return
    }
    files.execute {
      // File reads stay off the UI thread; only the restore itself hops to it.
      val bytes = try {
        if (file.isFile) file.readBytes() else null
      } catch (e: Exception) {
        null
      }
      if (bytes == null) {
        promise.resolve(false)
        return@execute
      }
      UiThreadUtil.runOnUiThread {
        try {
          val view = viewFor(nativeId)
          // A view with history of its own is never overwritten by a saved one.
          if (view == null || view.copyBackForwardList().size > 0) {
            promise.resolve(false)
          } else {
            val bundle = Parcel.obtain().run {
              try {
                unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the position at the end; it must be rewound before reading.
                setDataPosition(0)
                readBundle(WebFramesModule::class.java.classLoader)
              } finally { recycle() }
            }
            val list = bundle?.let { view.restoreState(it) }
            if (list == null) {
              promise.resolve(false)
            } else {
              val restoredUrl = list.currentItem?.url
              if (expectedUrl != null && restoredUrl != null &&
                  withoutFragment(restoredUrl) != withoutFragment(expectedUrl)) {
                view.loadUrl(expectedUrl)
              }
              promise.resolve(true)
            }
          }
        } catch (e: Exception) {
          // Restore failures resolve false instead of rejecting.
          promise.resolve(false)
        }
      }
    }
  }

  @ReactMethod
  fun deleteState(key: String, promise: Promise) {
    val file = stateFile(key)
    if (file == null) {
      promise.resolve(false)
    } else {
      // Runs on the files thread so it follows any write already queued for this key.
      files.execute { promise.resolve(file.delete()) }
    }
  }

  // Each WebView's original user-agent metadata, kept so desktop mode can be
  // switched off again.
  private val defaultUaMetadata = WeakHashMap<WebView, UserAgentMetadata>()

  @ReactMethod
  fun setDesktopMode(nativeId: String, desktop: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val view = viewFor(nativeId)
        // The compat metadata calls throw unless the WebView supports
        // USER_AGENT_METADATA.
        if (view == null || !WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
          promise.resolve(false)
        } else {
          val settings = view.settings
          // Captured once, before any override, so turning desktop off restores the WebView's own
          // metadata, and each desktop build starts from it rather than from an earlier override.
          var metadata = defaultUaMetadata[view]
            ?: WebSettingsCompat.getUserAgentMetadata(settings).also { defaultUaMetadata[view] = it }
          if (desktop) metadata = UserAgentMetadata.Builder(metadata)
            .setPlatform("Linux")
            .setPlatformVersion("")
            .setModel("")
            .setMobile(false)
            .build()
          WebSettingsCompat.setUserAgentMetadata(settings, metadata)
          promise.resolve(true)
        }
      } catch (e: Exception) {
        promise.resolve(false)
      }
    }
  }

  // --------------------------------------------------------------------
  // App active / background — pauses or resumes every WebView
  // --------------------------------------------------------------------

  // Whether the app is in the foreground; hidden tabs resume only while it is.
  private var appActive = true

  @ReactMethod
  fun setActive(active: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // Recorded first so a later setTabVisible(true) knows whether to resume.
        appActive = active
        val views = browserViews()
        for (v in views) {
          if (active) {
            // A hidden tab stays paused even when the app comes forward.
            if (!hiddenViews.contains(v)) v.onResume()
          } else {
            v.onPause()
          }
        }
        promise.resolve(views.size)
      } catch (e: Exception) {
        promise.reject("webframes_active", e)
      }
    }
  }

  // --------------------------------------------------------------------
  // Offscreen tabs — a hidden tab's WebView is paused and made invisible;
  // previews are captured as JPEG files
  // --------------------------------------------------------------------

  // Main-thread handler for wakeups and PixelCopy callbacks.
  private val handler = Handler(Looper.getMainLooper())

  @ReactMethod
  fun capturePreview(nativeId: String, key: String, width: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val activity = reactContext.currentActivity
        val view = viewFor(nativeId)
        // PixelCopy from a window needs API 26; the key check keeps the preview filename inside
        // its directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
          !validKey(key) || activity == null || view == null ||
          !view.isShown || view.width <= 0 || view.height <= 0) {
          promise.resolve(null)
          return@runOnUiThread
        }
        val window = activity.window
        val origin = IntArray(2)
        view.getLocationInWindow(origin)
        val clip = Rect(origin[0], origin[1], origin[0] + view.width, origin[1] + view.height)
        val decor = window.decorView
        // Clip to the decor view; nothing is copied when the view is fully
        // outside it.
        if (!clip.intersect(0, 0, decor.width, decor.height) || clip.isEmpty) {
          promise.resolve(null)
          return@runOnUiThread
        }
        // Never upscales: a 1080-pixel-wide clip with width 360 gives scale 1/3 and a 360-wide
        // bitmap; a clip narrower than width is kept at full size.
        val scale = minOf(1f, width.toFloat() / clip.width())
        // createBitmap rejects a zero size, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(
          (clip.width() * scale).toInt().coerceAtLeast(1),
          (clip.height() * scale).toInt().coerceAtLeast(1),
          Bitmap.Config.ARGB_8888,
        )
        // The callback runs on handler, the main thread. On failure the bitmap is recycled here;
        // otherwise the files thread recycles it in finally, on every path.
        PixelCopy.request(window, clip, bitmap, { copy ->
          if (copy != PixelCopy.SUCCESS) {
            bitmap.recycle()
            promise.resolve(null)
          } else {
            // Encode and write on the files thread; success resolves a file URI.
            files.execute {
              try {
                // Re-check on the files thread: a prune that ran while the
                // copy was in flight may have dropped this key.
                if (!isLive(key)) {
                  promise.resolve(null)
                  return@execute
                }
                val dir = previewDir().also { it.mkdirs() }
                // One fresh file per capture, published by rename, so a path
                // is never reused.
                val target = File(dir, "$key.${System.currentTimeMillis()}.jpg")
                val temp = File(dir, "$key.${System.nanoTime()}.tmp")
                temp.outputStream().use { out ->
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                }
                if (!temp.renameTo(target)) {
                  temp.delete()
                  promise.resolve(null)
                  return@execute
                }
                // Delete this key's other files (older previews and temps).
                dir.listFiles()?.forEach { f ->
                  if (f != target && f.name.substringBefore('.') == key) f.delete()
                }
                promise.resolve(Uri.fromFile(target).toString())
              } catch (e: Exception) {
                promise.resolve(null)
              } finally {
                bitmap.recycle()
              }
            }
          }
        }, handler)
      } catch (e: Exception) {
        promise.resolve(null)
      }
    }
  }

  /**
   * Weak keys let a discarded WebView drop out without explicit removal; only touched on the UI
   * thread.
   */
  private val hiddenViews: MutableSet<WebView> =
    Collections.newSetFromMap(WeakHashMap<WebView, Boolean>())

  // Preview files live in the app's files directory and are pruned by live
  // store key.
  private fun previewDir(): File = File(reactContext.filesDir, "webview-previews")

  // True when the key is in the set published by the last prune, or when no
  // prune has run yet.
  private fun isLive(key: String): Boolean = liveKeys?.contains(key) ?: true

  // Hides and pauses one tab's WebView, or shows it again and resumes it
  // while the app is active.
  @ReactMethod
  fun setTabVisible(nativeId: String, visible: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val view = viewFor(nativeId)
        if (view == null) {
          promise.resolve(false)
        } else {
          if (visible) {
            hiddenViews.remove(view)
            view.visibility = View.VISIBLE
            // A tab shown while the app is in the background becomes visible but stays paused
            // until setActive(true).
            if (appActive) view.onResume()
          } else {
            hiddenViews.add(view)
            view.onPause()
            view.visibility = View.INVISIBLE
          }
          promise.resolve(true)
        }
      } catch (e: Exception) {
        promise.reject("webframes_visible", e)
      }
    }
  }

  override fun invalidate() {
    reactContext.applicationContext.unregisterComponentCallbacks(memoryCallbacks)
    // Drops every pending wakeup and queued PixelCopy or posted task on handler.
    handler.removeCallbacksAndMessages(null)
    // Queued file work still runs; new work is refused with RejectedExecutionException.
    files.shutdown()
    // Cleared only while it is still this module's filter, so a filter set elsewhere stays.
    if (WebRequests.filter === requestFilter) WebRequests.filter = null
    super.invalidate()
  }

  // --------------------------------------------------------------------
  // Per-thread CPU time from /proc clock ticks
  // --------------------------------------------------------------------

  // Samples whole-process and per-thread CPU time in milliseconds.
  @ReactMethod
  fun threadCpu(promise: Promise) {
    Thread {
      try {
        // Milliseconds per clock tick; with 100 ticks per second each tick is 10 ms, so 250 summed
        // ticks report 2500 ms.
        val ms = 1000.0 / Os.sysconf(OsConstants._SC_CLK_TCK)
        val map = Arguments.createMap()
        // Sample time on the elapsed-realtime clock.
        map.putDouble("atMs", SystemClock.elapsedRealtime().toDouble())

        // Whole-process CPU from /proc/self/stat; -1 when it cannot be parsed.
        val processMs = statCpuTicks(File("/proc/self/stat").readText())?.let { it.second * ms }
        map.putDouble("processMs", processMs ?: -1.0)

        val arr = Arguments.createArray()
        // A thread can exit between listing and reading its stat; such threads are skipped.
        File("/proc/self/task").listFiles()?.forEach { dir ->
          val stat = try { File(dir, "stat").readText() } catch (_: IOException) { null }
          val parsed = stat?.let { statCpuTicks(it) }
          if (parsed != null) {
            val t = Arguments.createMap()
            // A non-numeric directory name reports tid 0.
            t.putInt("tid", dir.name.toIntOrNull() ?: 0)
            t.putString("name", parsed.first)
            t.putDouble("ms", parsed.second * ms)
            arr.pushMap(t)
          }
        }
        map.putArray("threads", arr)
        promise.resolve(map)
      } catch (e: Exception) {
        promise.reject("thread_cpu", e)
      }
    }.start()
  }

  // From a raw /proc stat line: the thread name (within its command-name
  // parentheses) and summed utime+stime ticks.
  private fun statCpuTicks(stat: String): Pair<String, Long>? {
    val open = stat.indexOf('(')
    val close = stat.lastIndexOf(')')
    if (open < 0 || close < open) return null
    // The command name sits in parentheses and may itself contain spaces or ')', so fields are
    // split after the last ')'. close + 2 skips ") ", which makes fields[0] the state, fields[11]
    // utime and fields[12] stime (stat fields 14 and 15).
    val fields = stat.substring(close + 2).split(' ')
    if (fields.size < 13) return null
    // Returns the command name and utime + stime: utime 120 and stime 30 give 150 ticks.
    return Pair(stat.substring(open + 1, close), fields[11].toLong() + fields[12].toLong())
  }

  // --------------------------------------------------------------------
  // Process exit history (API 30+ ApplicationExitInfo) plus the
  // restored-launch flag; exits is empty before API 30.
  // --------------------------------------------------------------------
  @ReactMethod
  fun processInfo(promise: Promise) {
    try {
      val map = Arguments.createMap()
      map.putBoolean("restored", restoredLaunch)
      val arr = Arguments.createArray()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val am = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // pid 0 and maxNum 0 ask for all recorded exits of this package.
        val infos = am.getHistoricalProcessExitReasons(reactContext.packageName, 0, 0)
        for (info in infos) {
          val m = Arguments.createMap()
          m.putInt("reason", info.reason)
          m.putString("description", info.description)
          m.putString("process", info.processName)
          m.putInt("importance", info.importance)
          // Memory at exit, in kB.
          m.putDouble("pssKb", info.pss.toDouble())
          m.putDouble("rssKb", info.rss.toDouble())
          m.putDouble("timestamp", info.timestamp.toDouble())
          arr.pushMap(m)
        }
      }
      map.putArray("exits", arr)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("webframes_process", e)
    }
  }

}
