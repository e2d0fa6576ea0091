// Stand-in for React Native's ReadableArray: an array that JS passed in.
package com.facebook.react.bridge

interface ReadableArray {
  fun size(): Int

  fun isNull(index: Int): Boolean

  fun getBoolean(index: Int): Boolean

  fun getDouble(index: Int): Double

  fun getInt(index: Int): Int

  fun getString(index: Int): String?

  fun getArray(index: Int): ReadableArray?

  fun getMap(index: Int): ReadableMap?

  fun toArrayList(): ArrayList<Any?>
}
