/*
 * Exposes to JavaScript the BrowserChrome native module, which looks up views by nativeID under
 * the current Activity's decor view and hands them to ChromeScroll and PageCover. Each method
 * resolves its promise after its work, and every one except setCoverHold first posts to the UI
 * thread, so the promise resolves only after the UI-thread call has run. attach wires a found
 * RNCWebView into both hooks; the other calls forward settings, with dp values turned into pixels
 * by the display density.
 */
package com.elnolin.learnwords.browserchrome

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.util.ReactFindViewUtil
import com.reactnativecommunity.webview.RNCWebView

import kotlin.math.roundToInt

/**RN 原生模块 “BrowserChrome”：按 nativeID 在当前 Activity 的视图树里找占位 View
 * 及其中的 WebView，把滚动联动（[ChromeScroll]）与页面遮罩（[PageCover]）挂上去，
 * 并转发各项配置命令。除 [setCoverHold] 外都在 UI 线程执行，完成后 resolve。
 */
class BrowserChromeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "BrowserChrome"

    /**
     * With density 2.75, 16 dp becomes 44 px.
     */
    private fun dp(v: Double): Float = (v * reactContext.resources.displayMetrics.density).toFloat()

    /**找到占位 [nativeId] 内的 WebView 并挂上钩子，resolve 是否找到。**/
    @ReactMethod
    fun attach(nativeId: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                // Either lookup can yield null: no Activity, no view with that nativeID, or no
                // RNCWebView beneath it.
                val webView = findView(nativeId)?.let { findWebView(it) }
                if (webView != null) {
                    ChromeScroll.hook(webView)
                    PageCover.hook(webView)
                }
                // Resolves false when either the placeholder or an RNCWebView inside it is
                // missing.
                promise.resolve(webView != null)
            } catch (e: Exception) {
                // Only exceptions thrown while finding or hooking reach here; the promise rejects
                // with code browser_chrome_attach.
                promise.reject("browser_chrome_attach", e)
            }
        }
    }

    /**长度参数按 dp 传入，乘密度换成像素。**/
    @ReactMethod
    fun configure(rangeDp: Double, enabled: Boolean, snapMs: Double, minTravelDp: Double, flingDpPerS: Double, promise: Promise) =
        UiThreadUtil.runOnUiThread { ChromeScroll.configure(dp(rangeDp), enabled, snapMs.toLong(), dp(minTravelDp), dp(flingDpPerS)); promise.resolve(true) }

    /**登记 nativeID 对应的 mover；显示/隐藏位置从 dp 换成像素，并把按 nativeID 找视图的函数交给 ChromeScroll。**/
    @ReactMethod
    fun setMover(nativeId: String, shownDp: Double, hiddenDp: Double, promise: Promise) =
        UiThreadUtil.runOnUiThread { ChromeScroll.setMover(nativeId, dp(shownDp).roundToInt(), dp(hiddenDp).roundToInt(), ::findView); promise.resolve(true) }

    /**撤掉 nativeID 对应的 mover。**/
    @ReactMethod
    fun removeMover(nativeId: String, promise: Promise) =
        UiThreadUtil.runOnUiThread { ChromeScroll.removeMover(nativeId); promise.resolve(true) }

    /**设置遮罩保持时长（ms），负值按 0 处理。**/
    @ReactMethod
    fun setCoverHold(ms: Double, promise: Promise) { PageCover.holdMs = ms.toLong().coerceAtLeast(0); promise.resolve(true) }

    /** 设置底栏显示比例，可选动画。 */
    @ReactMethod
    fun setShown(shown: Double, animate: Boolean, promise: Promise) =
        UiThreadUtil.runOnUiThread { ChromeScroll.setShown(shown.toFloat(), animate); promise.resolve(true) }

    /**等占位 [nativeId] 所含 WebView 画出来（最多 timeoutMs），resolve 结果；
     * 找不到 WebView 时 resolve false。**/
    @ReactMethod
    fun whenDrawn(nativeId: String, timeoutMs: Double, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val webView = findView(nativeId)?.let { findWebView(it) }
            if (webView == null) {
                promise.resolve(false)
                // Returning here keeps the promise from being handed to PageCover after it has
                // already resolved.
                return@runOnUiThread
            }
            // The timeout is passed as a Long, so a fractional millisecond value is truncated.
            PageCover.whenDrawn(webView, timeoutMs.toLong()) { drawn: Boolean -> promise.resolve(drawn) }
        }
    }

    private fun findView(nativeID: String): View? {
        // Returns null when React has no current Activity or window, so callers resolve false
        // instead of throwing.
        val root = reactContext.currentActivity?.window?.decorView ?: return null
        return ReactFindViewUtil.findView(root, nativeID)
    }

    /**深度优先找第一个页面 WebView。**/
    private fun findWebView(view: View): WebView? {
        // The search is pre-order in child order, so the first RNCWebView met wins and deeper ones
        // in later siblings are not seen.
        if (view is RNCWebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findWebView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
