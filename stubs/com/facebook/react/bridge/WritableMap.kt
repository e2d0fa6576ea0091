// Stand-in for React Native's WritableMap: a map that goes to JS.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putLong(key: String, value: Long)

  fun putString(key: String, value: String?)

  fun putArray(key: String, value: ReadableArray?)
}
