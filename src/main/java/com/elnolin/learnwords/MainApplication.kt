package com.elnolin.learnwords

import H6.d_2

import android.app.Application
import android.content.res.Configuration

import com.elnolin.learnwords.apkpatch.ApkPatchPackage
import com.elnolin.learnwords.audiofocus.AudioFocusPackage
import com.elnolin.learnwords.autofill.AutofillPackage
import com.elnolin.learnwords.edgegesture.EdgeGesturePackage
import com.elnolin.learnwords.focusguard.FocusGuardPackage
import com.elnolin.learnwords.micstream.MicStreamPackage
import com.elnolin.learnwords.softinput.SoftInputPackage
import com.facebook.react.I_2
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import java.util.Locale

import qa.a_2
import qa.h_2

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host is built on first access rather than during construction, when
   * applicationContext is not yet available.
   */
  override val reactHost: ReactHost by lazy {
    h_2.b(
        applicationContext,
        PackageList(this).packages.apply {
          // The app's own packages are appended after the autolinked ones from PackageList.
          add(FocusGuardPackage())
          add(AudioFocusPackage())
          add(MicStreamPackage())
          add(ApkPatchPackage())
          add(AutofillPackage())
          add(SoftInputPackage())
          add(EdgeGesturePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.e(
        try {
          // Locale.ROOT keeps the uppercase conversion independent of the device locale. If no
          // constant matches, valueOf throws and STABLE is used.
          d_2.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          d_2.STABLE
        },
    )
    I_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Config changes are forwarded only after the superclass has handled them.
    a_2.c(this, newConfig)
  }
}
