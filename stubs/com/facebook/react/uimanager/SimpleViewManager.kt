// Stand-in for React Native's SimpleViewManager: a view manager for a view without children.
package com.facebook.react.uimanager

import android.view.View

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
