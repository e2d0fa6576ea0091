// Stand-in for React Native's WritableArray: an array that goes to JS.
package com.facebook.react.bridge

interface WritableArray : ReadableArray {
  fun pushNull()

  fun pushBoolean(value: Boolean)

  fun pushDouble(value: Double)

  fun pushInt(value: Int)

  fun pushString(value: String?)

  fun pushArray(array: ReadableArray?)

  fun pushMap(map: ReadableMap?)
}
