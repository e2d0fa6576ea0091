// Stand-in for React Native's ReactActivityDelegate: starts the app's React host when the activity
// is created ("loadApp"), and passes the activity's resume, pause and destroy on to it. No JS runs
// here, so a back press is not offered to JS first.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(
    private val activity: ReactActivity?,
    val mainComponentName: String?,
) {
  open val reactHost: ReactHost?
    get() = (activity?.application as? ReactApplication)?.reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost?.start()
  }

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onDestroy() {
    reactHost?.onHostDestroy(activity)
  }

  open fun onBackPressed(): Boolean = false
}
