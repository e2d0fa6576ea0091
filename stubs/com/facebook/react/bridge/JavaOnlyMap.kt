// Stand-in for React Native's JavaOnlyMap: a WritableMap held in plain Java objects (the native
// maps need the JNI bridge). It holds what is put in it and prints its content as JSON.
package com.facebook.react.bridge

import org.json.JSONObject

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun isNull(name: String) = values[name] == null

  override fun getBoolean(name: String) = values[name] as Boolean

  override fun getDouble(name: String) = (values[name] as Number).toDouble()

  override fun getInt(name: String) = (values[name] as Number).toInt()

  override fun getString(name: String) = values[name] as String?

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun getMap(name: String) = values[name] as ReadableMap?

  override fun keySetIterator(): ReadableMapKeySetIterator {
    val keys = values.keys.toList().iterator()
    return object : ReadableMapKeySetIterator {
      override fun hasNextKey() = keys.hasNext()

      override fun nextKey() = keys.next()
    }
  }

  override fun toHashMap(): HashMap<String, Any?> =
      values.mapValuesTo(HashMap()) { (_, v) ->
        when (v) {
          is ReadableMap -> v.toHashMap()
          is ReadableArray -> v.toArrayList()
          else -> v
        }
      }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putInt(key: String, value: Int) {
    values[key] = value
  }

  override fun putLong(key: String, value: Long) {
    values[key] = value
  }

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putArray(key: String, value: ReadableArray?) {
    values[key] = value
  }

  /**
   * React Native's JavaOnlyMap returns its backing map's toString instead; this stub builds JSON
   * from toHashMap, with nested maps and arrays unwrapped first.
   */
  override fun toString(): String = JSONObject(toHashMap() as Map<*, *>).toString()
}
