package com.elnolin.learnwords.browserchrome

import android.view.View

import com.facebook.react.uimanager.ThemedReactContext

/**[ChromeEventsViewManager] 创建的空 View，作 [ChromeScroll] 发事件的目标。**/
class ChromeEventsView(context: ThemedReactContext) : View(context)
