/*
 * Sets up the app process for React Native with Expo. The React host is built lazily from the
 * autolinked package list plus this app's own native packages. On process creation it sets the
 * release level, loads React Native and then notifies Expo's lifecycle dispatcher, which also
 * receives configuration changes.
 */
package com.elnolin.learnwords

import android.app.Application
import android.content.res.Configuration

import com.elnolin.learnwords.apkpatch.ApkPatchPackage
import com.elnolin.learnwords.audiofocus.AudioFocusPackage
import com.elnolin.learnwords.autofill.AutofillPackage
import com.elnolin.learnwords.browserchrome.BrowserChromePackage
import com.elnolin.learnwords.edgegesture.EdgeGesturePackage
import com.elnolin.learnwords.focusguard.FocusGuardPackage
import com.elnolin.learnwords.launch.LaunchCoverPackage
import com.elnolin.learnwords.micstream.MicStreamPackage
import com.elnolin.learnwords.softinput.SoftInputPackage
import com.elnolin.learnwords.webframes.WebFramesPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on first access; the app's own packages are appended after those already in
   * PackageList.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        PackageList(this).packages.apply {
          add(FocusGuardPackage())
          add(AudioFocusPackage())
          add(MicStreamPackage())
          add(ApkPatchPackage())
          add(AutofillPackage())
          add(SoftInputPackage())
          add(EdgeGesturePackage())
          add(BrowserChromePackage())
          add(WebFramesPackage())
          add(LaunchCoverPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable" uppercased is "STABLE", which valueOf resolves; if no constant matched, the
          // catch would fall back to STABLE, so both paths give STABLE.
          ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwarded after the superclass has handled the change.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
