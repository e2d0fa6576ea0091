// Stand-in for React Native's ReactContext: the context of the running React instance. It holds the
// packages' native modules (found by JS name) and view managers, the current activity, and the JS
// modules; a call on a JS module (an event emitted to JS) is logged under the tag ReactNativeJS with
// its name and payload, as no JS runs here.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import com.facebook.react.ReactPackage
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.EventDispatcher
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy

open class ReactContext(base: Context) : ContextWrapper(base) {
  private var activity: WeakReference<Activity>? = null
  private var modules: Map<String, NativeModule> = emptyMap()
  private var managers: Map<String, ViewManager<*, *>> = emptyMap()

  open val currentActivity: Activity?
    get() = activity?.get()

  open fun hasActiveReactInstance(): Boolean = modules.isNotEmpty()

  open fun getNativeModule(name: String): NativeModule? = modules[name]

  open val nativeModules: Collection<NativeModule>
    get() = modules.values

  open val viewManagers: Collection<ViewManager<*, *>>
    get() = managers.values

  open fun getViewManager(name: String): ViewManager<*, *>? = managers[name]

  internal open val eventDispatcher: EventDispatcher = EventDispatcher { event ->
    Log.i(JS_TAG, "${event.getEventName()} ${event.viewTag} ${event.eventData()}")
  }

  @Suppress("UNCHECKED_CAST")
  open fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        when (method.name) {
          "toString" -> jsInterface.simpleName
          "hashCode" -> System.identityHashCode(jsInterface)
          "equals" -> false
          else -> {
            Log.i(JS_TAG, args.orEmpty().joinToString(" "))
            null
          }
        }
      } as T

  internal fun load(packages: List<ReactPackage>) {
    val app = this as ReactApplicationContext
    modules = packages.flatMap { it.createNativeModules(app) }.associateBy { it.getName() }
    managers = packages.flatMap { it.createViewManagers(app) }.associateBy { it.getName() }
  }

  internal fun onHostResume(activity: Activity?) {
    this.activity = activity?.let { WeakReference(it) }
  }

  internal fun onHostDestroy(activity: Activity?) {
    if (currentActivity === activity) this.activity = null
  }

  companion object {
    const val JS_TAG = "ReactNativeJS"
  }
}
