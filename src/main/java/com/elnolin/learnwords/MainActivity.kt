package com.elnolin.learnwords

import android.os.Build
import android.os.Bundle

import com.elnolin.learnwords.autofill.AutofillLayoutFix
import com.elnolin.learnwords.focusguard.FocusPromptOverlay
import com.elnolin.learnwords.launch.LaunchCover
import com.elnolin.learnwords.webframes.WebFramesModule
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
        this,
        true,
        object :
            DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled,
            ) {},
    )
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    // This call runs before super.onCreate, so it takes effect before the activity and its React
    // delegate are set up.
    SplashScreenManager.registerOnActivity(this)
    WebFramesModule.restoredLaunch = savedInstanceState != null
    // Passing null instead of savedInstanceState means nothing from an earlier instance is
    // restored, and the UI is rebuilt from scratch.
    super.onCreate(null)
    // Installed after super.onCreate, once the activity and its delegate exist.
    AutofillLayoutFix.install(this)
    LaunchCover.show(this, savedInstanceState != null)
  }

  override fun onPause() {
    // Saved while the window still shows, for the cover of the next restored launch.
    LaunchCover.capture(this)
    super.onPause()
  }

  override fun onResume() {
    // The overlay is hidden before super.onResume, so it is already gone when this activity
    // resumes.
    FocusPromptOverlay.hideForOwnApp()
    super.onResume()
  }

  /**
   * On API 30 and below, a back press that reaches this point moves the task to the back instead
   * of finishing the activity; if that fails, the default handler runs. Newer versions just
   * delegate to the default handler.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
