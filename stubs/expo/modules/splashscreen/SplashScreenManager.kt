// Stand-in for expo-splash-screen's SplashScreenManager: on a device it keeps the system splash
// screen up until JS is ready; the app's launch cover shows here instead, so it does nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic fun registerOnActivity(@Suppress("UNUSED_PARAMETER") activity: Activity) {}
}
