// Stand-in for React Native's DefaultReactActivityDelegate: the activity delegate of the new
// architecture.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
