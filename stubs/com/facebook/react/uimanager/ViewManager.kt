// Stand-in for React Native's ViewManager: makes the native view of a JS component. createView is
// what the renderer calls when JS renders the component.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(context: ThemedReactContext): T

  fun createView(reactTag: Int, context: ThemedReactContext): T =
      createViewInstance(context).also {
        it.id = reactTag
        onAfterUpdateTransaction(it)
      }

  protected open fun onAfterUpdateTransaction(view: T) {}

  open fun onDropViewInstance(view: T) {}

  open fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? = null
}
