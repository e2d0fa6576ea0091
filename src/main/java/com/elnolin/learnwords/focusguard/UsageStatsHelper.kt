package com.elnolin.learnwords.focusguard

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Reads the usage-stats service: whether this app may read it, a week of per-app foreground time,
 * and the app in the foreground now.
 */
object UsageStatsHelper {
  private const val WEEK_MS = 7L * 24 * 60 * 60_000L

  /**
   * How far back foregroundPackage looks for the last move to the foreground. A user may stay in one
   * app for long without a new event, so this spans a day rather than a few seconds.
   */
  private const val FOREGROUND_LOOKBACK_MS = 24L * 60 * 60_000L

  /** True when the usage-stats app op is allowed for this app's uid and package. */
  fun hasUsageAccess(context: Context): Boolean {
    val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val mode =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ops.unsafeCheckOpNoThrow(
              AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
          @Suppress("DEPRECATION")
          ops.checkOpNoThrow(
              AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
    return mode == AppOpsManager.MODE_ALLOWED
  }

  /**
   * Foreground time per app over the last seven days, summed over the daily buckets; apps with no
   * time are left out and the longest comes first.
   */
  fun weeklyUsage(context: Context): List<AppUsage> {
    val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val now = System.currentTimeMillis()
    val totals = HashMap<String, Long>()
    for (s in usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - WEEK_MS, now).orEmpty()) {
      totals[s.packageName] = (totals[s.packageName] ?: 0L) + s.totalTimeInForeground
    }
    val pm = context.packageManager
    return totals
        .filter { it.value > 0 }
        .map { (pkg, ms) ->
          // An app that is gone or has no label shows its package name.
          val label =
              try {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
              } catch (_: Exception) {
                pkg
              }
          AppUsage(pkg, label.ifEmpty { pkg }, ms)
        }
        .sortedByDescending { it.totalTimeMs }
  }

  /** The package of the most recent move to the foreground in the usage events; null if none. */
  fun foregroundPackage(context: Context): String? {
    val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val now = System.currentTimeMillis()
    val events = usm.queryEvents(now - FOREGROUND_LOOKBACK_MS, now) ?: return null
    val event = UsageEvents.Event()
    var pkg: String? = null
    var at = Long.MIN_VALUE
    while (events.hasNextEvent()) {
      events.getNextEvent(event)
      // ACTIVITY_RESUMED has the same value as the older MOVE_TO_FOREGROUND.
      @Suppress("DEPRECATION")
      if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && event.timeStamp >= at) {
        pkg = event.packageName
        at = event.timeStamp
      }
    }
    return pkg
  }
}
