// Stand-in for React Native's Arguments: makes the maps and arrays that go to JS (JavaOnlyMap and
// JavaOnlyArray here, as the native ones need the JNI bridge).
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
