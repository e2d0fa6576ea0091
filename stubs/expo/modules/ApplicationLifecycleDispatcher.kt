// Stand-in for Expo's ApplicationLifecycleDispatcher: hands application events to the Expo modules'
// listeners; no Expo module is present here, so there is nobody to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(
      @Suppress("UNUSED_PARAMETER") application: Application,
      @Suppress("UNUSED_PARAMETER") newConfig: Configuration,
  ) {}
}
