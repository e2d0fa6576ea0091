// Stand-in for React Native's ReactNativeApplicationEntryPoint: loadReactNative loads the native
// libraries (SoLoader) on a device; nothing is native here, so it only records the load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    loaded = true
  }
}
