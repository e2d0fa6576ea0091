/*
 * Carries one bottom-bar state update to JavaScript as the direct event topBrowserChrome, with the
 * shown ratio and a settled flag. Whether it may be merged with a pending event depends only on
 * settled.
 */
package com.elnolin.learnwords.browserchrome

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**底栏状态事件 topBrowserChrome：带 shown（显示比例）与 settled（是否停稳）。
 * 未停稳的事件可合并，停稳的不合并。**/
class ChromeEvent(
    surfaceId: Int,
    viewTag: Int,
    private val shown: Float,
    private val settled: Boolean,
) : Event<ChromeEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = EVENT_NAME
    /**
     * Unsettled updates may be replaced by a newer one for the same view, while a settled event is
     * never coalesced, so the final resting state reaches JavaScript.
     */
    override fun canCoalesce(): Boolean = !settled
    override fun getEventData(): WritableMap =
        Arguments.createMap().also {
            // The Float is widened because the map is filled with putDouble.
            it.putDouble("shown", shown.toDouble())
            it.putBoolean("settled", settled)
        }

    companion object {
        const val EVENT_NAME: String = "topBrowserChrome"
    }
}
