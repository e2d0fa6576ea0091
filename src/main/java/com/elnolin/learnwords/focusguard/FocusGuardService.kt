package com.elnolin.learnwords.focusguard

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elnolin.learnwords.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service that polls the foreground app, tracks how long each trigger app has been continuously
 * in the foreground, and shows the focus prompt once its threshold is crossed (respecting the
 * cooldown and, optionally, active audio playback).
 */
class FocusGuardService : Service() {
  /**
   * The tick and all the state below run on the main thread, so ticks never overlap.
   */
  private val handler = Handler(Looper.getMainLooper())

  private var triggers: Map<String, Long> = emptyMap() // pkg -> threshold millis
  private var cooldownMs = DEFAULT_COOLDOWN_MIN * 60_000L
  private var requireNoAudio = true

  private var currentPkg: String? = null
  private var currentSince = 0L
  private var lastPromptAt = 0L

  // Whether a prompt was already shown during the current foreground session of currentPkg.
  private var promptedThisSession = false

  // Package the prompt overlay was last shown for (to detect "left the prompted app").
  private var promptPkg: String? = null

  // A trigger app the user left while the prompt overlay was on screen. When they return to it,
  // the previous prompt is shown again.
  private var pendingReopenPkg: String? = null
  private var pendingReopenAt = 0L

  private val pollMs = 3_000L

  // Poll interval while the prompt overlay window is on screen.
  private val activePollMs = 500L

  // Interval used while waiting for the user to reopen an app they left under the prompt.
  private val reopenPollMs = 750L

  // Time limit to wait for the user to return to an app they left under the prompt.
  private val reopenWindowMs = 10L * 60_000L

  private val tick: Runnable =
      object : Runnable {
        override fun run() {
          // Exceptions from evaluate are swallowed so the next tick is still scheduled and polling
          // never stops.
          try {
            evaluate()
          } catch (_: Exception) {
          }
          // Polls faster while the prompt is on screen (500 ms) or while waiting for a reopen (750
          // ms); otherwise every 3 s.
          val delay =
              when {
                FocusPromptOverlay.isWindowActive() -> activePollMs
                pendingReopenPkg != null -> reopenPollMs
                else -> pollMs
              }
          handler.postDelayed(this, delay)
        }
      }

  private fun appLabel(pkg: String): String =
      try {
        val pm = packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
      } catch (_: Exception) {
        pkg
      }

  private fun applyConfig(json: String) {
    val o = JSONObject(json)
    // Minutes to milliseconds, e.g. the default 30 becomes 1,800,000 ms.
    cooldownMs = o.optLong("cooldownMinutes", DEFAULT_COOLDOWN_MIN) * 60_000L
    requireNoAudio = o.optBoolean("requireNoAudio", true)
    val map = HashMap<String, Long>()
    val arr: JSONArray? = o.optJSONArray("triggers")
    if (arr != null) {
      for (i in 0 until arr.length()) {
        val t = arr.getJSONObject(i)
        // For example, 90 seconds becomes 90,000 ms. A duplicate packageName keeps the last entry.
        // A trigger missing either field throws, and applyConfig stops there.
        map[t.getString("packageName")] = t.getLong("thresholdSeconds") * 1000L
      }
    }
    // The map is replaced whole, so triggers left out of a new config stop triggering. With no
    // "triggers" array, no app triggers.
    triggers = map
  }

  private fun isAudioActive(): Boolean {
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return am.isMusicActive
  }

  private fun evaluate() {
    val now = System.currentTimeMillis()
    // If the foreground app is unknown, the whole tick is skipped and session timing is left as it
    // was.
    val fg = UsageStatsHelper.foregroundPackage(this) ?: return

    // Finishing practice clears the pending reopen immediately.
    if (pendingReopenPkg != null && lastPracticeAt > pendingReopenAt) {
      pendingReopenPkg = null
    }

    // Leaving the prompted app while the prompt is on screen hides the prompt and records
    // pendingReopenPkg so the prompt is shown again on return.
    if (FocusPromptOverlay.isWindowActive()) {
      val p = promptPkg
      // Switching to this app itself does not count as leaving the prompted app.
      if (p != null && fg != p && fg != packageName) {
        pendingReopenPkg = promptPkg
        pendingReopenAt = now
        FocusPromptOverlay.hideForAppSwitch()
      }
    }
    // The prompt closed itself without being dismissed — treat that like leaving the app so the
    // prompt returns when the user goes back to it.
    if (FocusPromptOverlay.consumeAutoClosed()) {
      val p = promptPkg
      if (p != null) {
        pendingReopenPkg = p
        pendingReopenAt = now
      }
    }
    // Expire stale reopen waits so a leftover app can't pop a prompt much later.
    if (pendingReopenPkg != null && now - pendingReopenAt > reopenWindowMs) {
      pendingReopenPkg = null
    }

    // User returned to the app they left under the prompt → show that prompt again.
    if (pendingReopenPkg != null && !FocusPromptOverlay.isActive() && fg == pendingReopenPkg) {
      // A reopened prompt skips the threshold, cooldown and audio checks and does not update
      // lastPromptAt.
      pendingReopenPkg = null
      showPrompt(fg)
    }

    // Any foreground change starts a new session. The threshold counts from the first tick that
    // saw the app.
    if (fg != currentPkg) {
      currentPkg = fg
      currentSince = now
      promptedThisSession = false
      return
    }

    // Ignore this app itself.
    if (fg == packageName) return

    val threshold = triggers[fg] ?: return
    if (promptedThisSession) return
    // For example, with a 60 s threshold and a 30 min cooldown, the prompt needs 60 s in the app,
    // and no prompt or practice in the last 30 min.
    if (now - currentSince < threshold) return
    if (now - lastPromptAt < cooldownMs) return
    if (now - lastPracticeAt < cooldownMs) return
    if (requireNoAudio && isAudioActive()) return

    lastPromptAt = now
    promptedThisSession = true
    showPrompt(fg)
  }

  private fun showPrompt(pkg: String) {
    promptPkg = pkg
    FocusPromptOverlay.show(this, appLabel(pkg))
  }

  /** The ongoing notification that keeps the service in the foreground while other apps are used. */
  private fun notification(): Notification {
    NotificationManagerCompat.from(this)
        .createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.focus_guard_channel))
                .build())
    return NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.splashscreen_logo)
        .setContentTitle(getString(R.string.focus_guard_running))
        .setOngoing(true)
        .build()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A plain background service is stopped soon after the user leaves the app (Android 8 and
    // later), so monitoring runs in the foreground.
    startForeground(NOTIFICATION_ID, notification())
    // On a sticky restart the intent is null, so the fields keep their defaults and no app
    // triggers.
    intent?.getStringExtra(EXTRA_CONFIG)?.let { applyConfig(it) }
    isRunning = true
    // Removing the pending tick first keeps repeated start commands from running parallel loops.
    handler.removeCallbacks(tick)
    handler.post(tick)
    return START_STICKY
  }

  override fun onDestroy() {
    isRunning = false
    handler.removeCallbacks(tick)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val EXTRA_CONFIG = "config"
    @JvmStatic var isRunning = false
      private set

    // Time the user last finished practicing.
    @JvmStatic @Volatile var lastPracticeAt: Long = 0L
      private set

    // Invoked from React Native when the user finishes practicing.
    fun notifyPracticed() {
      // Written from the React Native side and read by evaluate on the main thread, hence
      // @Volatile.
      lastPracticeAt = System.currentTimeMillis()
    }

    private const val DEFAULT_COOLDOWN_MIN = 30L
    private const val CHANNEL_ID = "focus_guard"
    private const val NOTIFICATION_ID = 1

    fun start(context: Context, configJson: String) {
      val i =
          Intent(context, FocusGuardService::class.java).putExtra(EXTRA_CONFIG, configJson)
      ContextCompat.startForegroundService(context, i)
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, FocusGuardService::class.java))
      // Cleared right away because onDestroy may run later.
      isRunning = false
    }

  }
}
