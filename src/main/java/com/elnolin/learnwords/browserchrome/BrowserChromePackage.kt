/*
 * Registers with React Native the BrowserChrome native module and the KiokuChromeEvents view
 * manager, each created anew for the given ReactApplicationContext.
 */
package com.elnolin.learnwords.browserchrome

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**注册 BrowserChrome 模块与 [ChromeEventsViewManager]。**/
class BrowserChromePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BrowserChromeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf<ViewManager<*, *>>(ChromeEventsViewManager())

    override fun getModule(name: String?, context: ReactApplicationContext): NativeModule? {
        // The default getModule result is discarded and null is returned for every name.
        super.getModule(name, context)
        return null
    }
}
