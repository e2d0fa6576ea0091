// Stand-in for React Native's JavaOnlyArray: a WritableArray held in plain Java objects. It holds
// what is pushed into it and prints its content as JSON.
package com.facebook.react.bridge

import org.json.JSONArray

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun isNull(index: Int) = values[index] == null

  override fun getBoolean(index: Int) = values[index] as Boolean

  override fun getDouble(index: Int) = (values[index] as Number).toDouble()

  override fun getInt(index: Int) = (values[index] as Number).toInt()

  override fun getString(index: Int) = values[index] as String?

  override fun getArray(index: Int) = values[index] as ReadableArray?

  override fun getMap(index: Int) = values[index] as ReadableMap?

  override fun toArrayList(): ArrayList<Any?> =
      values.mapTo(ArrayList()) {
        when (it) {
          is ReadableMap -> it.toHashMap()
          is ReadableArray -> it.toArrayList()
          else -> it
        }
      }

  override fun pushDouble(value: Double) {
    values.add(value)
  }

  override fun pushString(value: String?) {
    values.add(value)
  }

  override fun pushArray(array: ReadableArray?) {
    values.add(array)
  }

  override fun pushMap(map: ReadableMap?) {
    values.add(map)
  }

  /**
   * React Native's JavaOnlyArray gives its backing list's toString here instead; this builds JSON
   * from toArrayList, with nested maps and arrays unwrapped.
   */
  override fun toString(): String = JSONArray(toArrayList() as Collection<*>).toString()
}
