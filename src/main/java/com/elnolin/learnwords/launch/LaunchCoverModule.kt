package com.elnolin.learnwords.launch

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** React-facing control of [LaunchCover]: hiding the cover, and whether it shows a saved capture. */
class LaunchCoverModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * The module name JavaScript uses.
   */
  override fun getName() = "LaunchCover"

  @ReactMethod
  fun hide(fade: Boolean) {
    LaunchCover.hide(fade)
  }

  /**
   * Resolves whether the cover shown right now is a restored screen capture rather than the plain
   * background.
   */
  @ReactMethod
  fun showingPicture(promise: Promise) {
    // Reads the volatile flag at call time; a later hide makes it false.
    promise.resolve(LaunchCover.showingPicture)
  }
}
