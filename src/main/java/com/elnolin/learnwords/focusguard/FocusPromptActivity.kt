package com.elnolin.learnwords.focusguard

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.view.WindowCompat
import com.elnolin.learnwords.R
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

/**
 * Translucent React Native Activity that hosts the focus prompt on top of the current app.
 * It binds itself to [FocusPromptOverlay] in [onCreate] and unbinds in [onDestroy].
 *
 * Edge-to-edge: system bars are transparent so content draws behind them, and bar icons follow
 * the device night mode (left unchanged in landscape).
 */
class FocusPromptActivity : ReactActivity() {

  /**
   * Dark icons are used in light mode and light icons in night mode; in landscape, bar icons are
   * left unchanged.
   */
  private fun applyBarIconAppearance() {
    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return
    val appDark =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController.isAppearanceLightStatusBars = !appDark
    insetsController.isAppearanceLightNavigationBars = !appDark
  }

  /**
   * Closing with zero animations keeps the dismissal invisible. API 34 and up use
   * overrideActivityTransition; older versions use the deprecated call.
   */
  private fun finishSilently() {
    finish()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
    } else {
      @Suppress("DEPRECATION")
      overridePendingTransition(0, 0)
    }
  }

  /**
   * Must match the component name registered in JS.
   */
  override fun getMainComponentName(): String = "FocusPromptOverlay"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {},
      )

  /** Back dismisses the prompt and closes this Activity without a transition. */
  override fun invokeDefaultOnBackPressed() {
    FocusPromptOverlay.dismiss()
    finishSilently()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Mark the overlay as active using the "app" query parameter of the launch URI.
    intent?.data?.let { uri ->
      uri.getQueryParameter("app")?.let { FocusPromptOverlay.markActive(it) }
    }
    // Bind this Activity to the overlay before super.onCreate.
    FocusPromptOverlay.bindActivity(this)
    // setTheme must come before super.onCreate to take effect.
    setTheme(R.style.Theme_FocusPromptOverlay)
    // Saved state is not restored.
    super.onCreate(null)
    window.setBackgroundDrawableResource(android.R.color.transparent)
    // Transparent system bars so content draws behind them.
    val sdk = Build.VERSION.SDK_INT
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    if (sdk >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
      window.isStatusBarContrastEnforced = false
    }
    if (sdk >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33 and up, keeps the prompt out of the Recents thumbnail.
      setRecentsScreenshotEnabled(false)
    }
    applyBarIconAppearance()
  }

  override fun onResume() {
    super.onResume()
    // Make the window visible again after onPause() hid it.
    window.decorView.alpha = 1f
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Hide the window while it does not have focus.
    window.decorView.alpha = if (hasFocus) 1f else 0f
  }

  override fun onPause() {
    super.onPause()
    // Hide the window while leaving.
    window.decorView.alpha = 0f
  }

  override fun onStop() {
    super.onStop()
    // Close the prompt when it is stopped without finishing, e.g. the user went home or switched
    // apps; configuration changes are excluded.
    if (!isFinishing && !isChangingConfigurations) {
      // The service reads this flag with consumeAutoClosed and shows the prompt again when the
      // user returns to the app.
      FocusPromptOverlay.noteAutoClosed()
      finishSilently()
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Later getIntent calls then see the newest launch data. onCreate does not run again, so the
    // "app" parameter is not marked again here.
    setIntent(intent)
  }

  override fun onDestroy() {
    // Runs on every destroy, including a finish from dismissPrompt or back, so overlay state never
    // outlives this Activity.
    FocusPromptOverlay.unbindActivity(this)
    FocusPromptOverlay.markInactive()
    super.onDestroy()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Night mode or orientation may have changed, so icon appearance is worked out again.
    applyBarIconAppearance()
  }
}
