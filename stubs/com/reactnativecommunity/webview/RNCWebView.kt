// Stand-in for react-native-webview's RNCWebView: the WebView that the <WebView> component renders.
// Its client asks the app's request hook (unnamed.WebRequests) before each request and answers with
// the hook's response when there is one.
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

  open class RNCWebViewClient : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? =
        WebRequests.filter?.filter(view, view.url, request)
            ?: super.shouldInterceptRequest(view, request)
  }
}
