// Stand-in for React Native's Event: an event that a native view sends to its JS component.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  open fun canCoalesce(): Boolean = true

  protected open fun getEventData(): WritableMap? = null

  internal fun eventData(): WritableMap? = getEventData()
}
