// Stand-in for React Native's WritableArray: an array that goes to JS.
package com.facebook.react.bridge

interface WritableArray : ReadableArray {
  fun pushDouble(value: Double)

  fun pushString(value: String?)

  fun pushArray(array: ReadableArray?)

  fun pushMap(map: ReadableMap?)
}
