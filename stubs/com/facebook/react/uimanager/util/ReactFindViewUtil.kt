// Stand-in for React Native's ReactFindViewUtil: finds a view by the nativeID that JS gave it. The
// renderer stores a nativeID as the view's tag under R.id.view_tag_native_id.
package com.facebook.react.uimanager.util

import android.view.View
import android.view.ViewGroup
import com.facebook.react.R

object ReactFindViewUtil {
  @JvmStatic
  fun findView(root: View, nativeId: String): View? {
    if (root.getTag(R.id.view_tag_native_id) == nativeId) return root
    if (root is ViewGroup) {
      for (i in 0 until root.childCount) findView(root.getChildAt(i), nativeId)?.let { return it }
    }
    return null
  }
}
