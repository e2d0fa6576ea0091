// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) :
    NativeModule {
  protected val reactApplicationContext: ReactApplicationContext
    get() = context

  override fun invalidate() {}
}
