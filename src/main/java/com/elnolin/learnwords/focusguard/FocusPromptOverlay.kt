package com.elnolin.learnwords.focusguard

import android.app.Activity
import android.content.Context

object FocusPromptOverlay {
  fun show(context: Context, label: String) {}
  fun isActive(): Boolean = false
  fun getAppLabel(): String = ""
  fun isWindowActive(): Boolean = false
  fun markActive(label: String) {}
  fun markInactive() {}
  fun bindActivity(activity: Activity) {}
  fun unbindActivity(activity: Activity) {}
  fun dismiss() {}
  fun hideForAppSwitch() {}
  fun hideForOwnApp() {}
  fun noteAutoClosed() {}
  fun consumeAutoClosed(): Boolean = false
}
