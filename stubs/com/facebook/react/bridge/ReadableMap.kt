// Stand-in for React Native's ReadableMap: a map that JS passed in.
package com.facebook.react.bridge

/**
 * Unlike React Native's ReadableMap, has no getType or getDynamic.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getBoolean(name: String): Boolean

  fun getDouble(name: String): Double

  fun getInt(name: String): Int

  fun getString(name: String): String?

  fun getArray(name: String): ReadableArray?

  fun getMap(name: String): ReadableMap?

  fun keySetIterator(): ReadableMapKeySetIterator

  fun toHashMap(): HashMap<String, Any?>
}

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean

  fun nextKey(): String
}
