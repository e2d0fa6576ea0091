/*
 * Exposes focus-guard controls to React Native. Usage access, overlay drawing and battery
 * optimization each have a check and a matching method that opens the system screen for it.
 * Monitoring is started and stopped through FocusGuardService, which receives its configuration as
 * a JSON string, and isMonitoring reports the service's isRunning flag. Prompt calls read or close
 * FocusPromptOverlay and finish the current FocusPromptActivity if there is one. Weekly usage from
 * UsageStatsHelper is converted into an array of maps for JavaScript.
 */
package com.elnolin.learnwords.focusguard

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FocusGuardModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun hasUsageAccess(promise: Promise) {
    promise.resolve(UsageStatsHelper.hasUsageAccess(reactContext))
  }

  @ReactMethod
  fun openUsageAccessSettings() {
    // NEW_TASK is needed because the screen is started from the application context rather than
    // from an Activity.
    val intent =
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactContext.startActivity(intent)
  }

  @ReactMethod
  fun hasOverlayPermission(promise: Promise) {
    promise.resolve(Settings.canDrawOverlays(reactContext))
  }

  @ReactMethod
  fun openOverlaySettings() {
    val intent =
        Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${reactContext.packageName}"),
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactContext.startActivity(intent)
  }

  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    promise.resolve(pm.isIgnoringBatteryOptimizations(reactContext.packageName))
  }

  @ReactMethod
  fun requestIgnoreBatteryOptimizations() {
    val intent =
        Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${reactContext.packageName}"),
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactContext.startActivity(intent)
  }

  @ReactMethod
  fun startMonitoring(configJson: String, promise: Promise) {
    try {
      // An exception thrown while starting the service becomes a START_ERROR rejection instead of
      // escaping the bridge call.
      FocusGuardService.start(reactContext, configJson)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("START_ERROR", e)
    }
  }

  @ReactMethod
  fun stopMonitoring(promise: Promise) {
    // Resolves true as soon as the stop is requested, without waiting for the service to be
    // destroyed.
    FocusGuardService.stop(reactContext)
    promise.resolve(true)
  }

  @ReactMethod
  fun isMonitoring(promise: Promise) {
    promise.resolve(FocusGuardService.isRunning)
  }

  @ReactMethod
  fun notifyPracticed() {
    FocusGuardService.notifyPracticed()
  }

  /**
   * Blocking synchronous call, so JavaScript gets the overlay state as a direct return value while
   * its thread waits.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isFocusPromptOverlay(): Boolean = FocusPromptOverlay.isActive()

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getFocusPromptAppLabel(): String = FocusPromptOverlay.getAppLabel()

  @ReactMethod
  fun dismissPrompt() {
    FocusPromptOverlay.dismiss()
    // Only a current FocusPromptActivity is finished; any other current Activity stays open.
    val activity = reactContext.currentActivity
    if (activity is FocusPromptActivity) {
      activity.finish()
    }
  }

  @ReactMethod
  fun isContentPlaying(promise: Promise) {
    val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Uses AudioManager.isMusicActive, the same check the service makes before it shows a prompt.
    promise.resolve(am.isMusicActive)
  }

  @ReactMethod
  fun getWeeklyUsage(promise: Promise) {
    try {
      val arr = Arguments.createArray()
      for (app in UsageStatsHelper.weeklyUsage(reactContext)) {
        val m = Arguments.createMap()
        m.putString("packageName", app.packageName)
        m.putString("appLabel", app.label)
        // The bridge map has no long type, so milliseconds are sent as a double; for example,
        // 5400000 ms becomes 5400000.0, which is exact below 2^53.
        m.putDouble("totalTimeMs", app.totalTimeMs.toDouble())
        arr.pushMap(m)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      // A failure anywhere in the loop rejects with USAGE_ERROR, because the array is only
      // resolved after every entry has been added.
      promise.reject("USAGE_ERROR", e)
    }
  }

  // Required by NativeEventEmitter in React Native.
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  companion object {
    /**
     * Name under which JavaScript looks up this module among the native modules.
     */
    const val NAME = "FocusGuard"
  }
}
