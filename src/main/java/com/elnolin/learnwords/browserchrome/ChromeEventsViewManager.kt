/*
 * Manages the KiokuChromeEvents view, an empty view that registers itself as ChromeScroll's event
 * target after each prop update and unregisters when React drops it. The exported constant maps
 * topBrowserChrome to the onBrowserChrome prop, so ChromeEvent dispatches reach JavaScript
 * handlers.
 */
package com.elnolin.learnwords.browserchrome

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class ChromeEventsViewManager : SimpleViewManager<ChromeEventsView>() {
    override fun getName(): String = NAME
    override fun createViewInstance(context: ThemedReactContext): ChromeEventsView = ChromeEventsView(context)
    override fun onAfterUpdateTransaction(view: ChromeEventsView) {
        super.onAfterUpdateTransaction(view)
        // Runs after every update transaction, so the same view is registered again on each prop
        // change.
        ChromeScroll.setTarget(view)
    }
    override fun onDropViewInstance(view: ChromeEventsView) {
        ChromeScroll.dropTarget(view)
        super.onDropViewInstance(view)
    }
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? =
        (super.getExportedCustomDirectEventTypeConstants() ?: HashMap()).apply {
            put(ChromeEvent.EVENT_NAME, mapOf("registrationName" to "onBrowserChrome"))
        }

    companion object { const val NAME: String = "KiokuChromeEvents" }
}
