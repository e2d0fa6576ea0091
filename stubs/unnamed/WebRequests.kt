// Stand-in for the web view's request hook (kept under its name): the filter that the web view's
// client asks before each request.
package unnamed

object WebRequests {
  @Volatile @JvmStatic var filter: RequestFilter? = null
}
