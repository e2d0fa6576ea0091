package com.elnolin.learnwords.focusguard

import android.content.Context

object UsageStatsHelper {
  fun hasUsageAccess(context: Context): Boolean = false

  fun weeklyUsage(context: Context): List<AppUsage> = emptyList()

  fun foregroundPackage(context: Context): String? = null
}
