// Stand-in for the autolinking-generated PackageList: no autolinked library is present here, so it
// lists no package; the app appends its own.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
