// Stand-in for React Native's ReactApplicationContext: the ReactContext over the application.
package com.facebook.react.bridge

import android.content.Context

open class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
