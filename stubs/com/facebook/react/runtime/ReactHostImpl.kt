// Stand-in for React Native's ReactHostImpl: instead of loading the JS bundle in Hermes, start()
// builds the ReactApplicationContext with every package's native modules and view managers, and the
// host lifecycle keeps the running activity as the context's current activity.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactHostImpl(private val context: Context, private val packages: List<ReactPackage>) :
    ReactHost {
  private var reactContext: ReactApplicationContext? = null

  override val currentReactContext: ReactContext?
    get() = reactContext

  override fun start() {
    if (reactContext != null) return
    reactContext = ReactApplicationContext(context).also { it.load(packages) }
  }

  override fun onHostResume(activity: Activity?) {
    start()
    reactContext?.onHostResume(activity)
  }

  override fun onHostDestroy(activity: Activity?) {
    reactContext?.onHostDestroy(activity)
  }
}
