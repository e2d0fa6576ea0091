/*
 * Registers the MicStream native module with React Native, building one module per call to
 * createNativeModules and contributing no view managers.
 */
package com.elnolin.learnwords.micstream

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MicStreamPackage : ReactPackage {
    /**
     * Each call builds a new module bound to this context, so its capture thread and flags belong
     * to that instance alone.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MicStreamModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
