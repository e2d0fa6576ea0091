// Stand-in for React Native's UIManagerHelper: finds the event dispatcher and surface of a view.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

object UIManagerHelper {
  @JvmStatic
  fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? =
      if (context is ThemedReactContext) context.reactApplicationContext.eventDispatcher
      else context.eventDispatcher

  @JvmStatic fun getSurfaceId(view: View): Int = 1
}
