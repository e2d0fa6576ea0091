/*
 * Holds one app's package name, display label and total foreground time in milliseconds.
 */
package com.elnolin.learnwords.focusguard

data class AppUsage(val packageName: String, val label: String, val totalTimeMs: Long)
