// Stand-in for React Native's ThemedReactContext: the context that views of the React tree are
// created with; its current activity is the React instance's.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) :
    ReactContext(base) {
  override val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}
