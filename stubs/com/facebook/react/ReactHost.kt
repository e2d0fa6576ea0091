// Stand-in for React Native's ReactHost: the running React instance of the app, whose context holds
// the packages' native modules and view managers.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()

  fun onHostResume(activity: Activity?)

  fun onHostDestroy(activity: Activity?)
}
