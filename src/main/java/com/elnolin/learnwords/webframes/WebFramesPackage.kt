package com.elnolin.learnwords.webframes

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers WebFramesModule, FrameOcrModule and MediaProbeModule with React Native; it provides no
 * view managers.
 */
class WebFramesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(WebFramesModule(reactContext), FrameOcrModule(reactContext), MediaProbeModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
