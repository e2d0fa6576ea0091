// Stand-in for react-native-webview's RNCWebView: the WebView that the <WebView> component renders.
// Its client asks the app's request hook (unnamed.WebRequests) before each request and answers with
// the hook's response when there is one. Chromium, which places and draws the page, does not run
// here: the view takes the frame that its parent lays out, and the page's state is drawn with the
// view's next frame once it is in a window, when visual-state callbacks are answered.
package com.reactnativecommunity.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.uimanager.ThemedReactContext
import unnamed.WebRequests

open class RNCWebView(reactContext: ThemedReactContext) : WebView(reactContext) {
  init {
    webViewClient = RNCWebViewClient()
  }

  override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
      PrivateAccess().super_setFrame(left, top, right, bottom)

  override fun postVisualStateCallback(requestId: Long, callback: VisualStateCallback) {
    postOnAnimation { callback.onComplete(requestId) }
  }

  open class RNCWebViewClient : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? =
        WebRequests.filter?.filter(view, view.url, request)
            ?: super.shouldInterceptRequest(view, request)
  }
}
