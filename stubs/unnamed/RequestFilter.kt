// Stand-in for the web view's request hook type (kept under its name): answers a request of a page
// with a response, or null to let it through.
package unnamed

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

fun interface RequestFilter {
  fun filter(view: WebView, frameUrl: String?, request: WebResourceRequest): WebResourceResponse?
}
