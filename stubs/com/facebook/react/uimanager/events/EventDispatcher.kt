// Stand-in for React Native's EventDispatcher: sends view events to JS.
package com.facebook.react.uimanager.events

fun interface EventDispatcher {
  fun dispatchEvent(event: Event<*>)
}
