// Stand-in for Expo's ReactActivityDelegateWrapper: the activity delegate that lets Expo modules
// see activity events; with no Expo module here it passes each call on to the wrapped delegate.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override val reactHost: ReactHost?
    get() = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
