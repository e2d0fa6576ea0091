/*
 * Exercises FocusGuardModule and the FocusGuardService it starts, with Robolectric shadows
 * supplying usage events, app-op modes, power, audio and settings state. Each test moves the clock
 * to a new day, starts MainActivity and fetches the module. monitor() starts monitoring through
 * the module and builds the service from the intent the module sent. After that, pass() runs the
 * main looper so the service's timed checks happen in fake seconds. foreground() feeds app
 * switches, prompted() pops the latest started activity and reads the prompt's app label, and
 * open() launches that prompt. tearDown stops monitoring and dismisses the overlay so no service
 * or prompt carries into the next test.
 */
package com.elnolin.learnwords.focusguard

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import com.elnolin.learnwords.Js
import com.elnolin.learnwords.JsPromise
import com.elnolin.learnwords.MainActivity
import com.facebook.react.bridge.ReadableArray
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/**
 * FocusGuard as JS calls it: permissions, weekly usage, monitoring and the focus prompt. Its
 * package is instrumented so that the service's System.currentTimeMillis reads Robolectric's clock.
 */
@Config(instrumentedPackages = ["com.elnolin.learnwords.focusguard"])
@RunWith(RobolectricTestRunner::class)
class FocusGuardTest {
  private lateinit var main: ActivityController<MainActivity>
  private lateinit var guard: FocusGuardModule
  private val app get() = main.get().application
  /**
   * The intent of the last prompt prompted() found, which open() launches; null when the last look
   * found none.
   */
  private var prompt: Intent? = null

  @Before
  fun setUp() {
    // Each test starts a day after the last, past any cooldown or practice an earlier one left.
    SystemClock.setCurrentTimeMillis(++day * 86_400_000L)
    main = Js.start()
    guard = Js.module(main.get(), "FocusGuard")
  }

  @After
  fun tearDown() {
    // Called with a throwaway promise whose result nobody awaits.
    guard.stopMonitoring(JsPromise())
    FocusPromptOverlay.dismiss()
    Js.idle()
  }

  /** The time the instrumented app reads: Robolectric's System.currentTimeMillis is the uptime. */
  private fun now() = SystemClock.uptimeMillis()

  /**
   * The module resolves the promise as it would for JS; await returns the value.
   */
  private fun ask(call: (JsPromise) -> Unit): Any? = JsPromise().also(call).await()

  @Suppress("UNCHECKED_CAST")
  private fun <T> service(name: String): T = app.getSystemService(name) as T

  private fun foreground(pkg: String) =
      shadowOf(service<UsageStatsManager>(Context.USAGE_STATS_SERVICE))
          .addEvent(pkg, now() - 1, MOVE_TO_FOREGROUND)

  private fun pass(seconds: Long) =
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  private fun music(on: Boolean) =
      shadowOf(service<AudioManager>(Context.AUDIO_SERVICE)).setIsMusicActive(on)

  /** Starts monitoring through the module and runs the service that it asked Android for. */
  private fun monitor(config: String): ServiceController<FocusGuardService> {
    assertEquals(true, ask { guard.startMonitoring(config, it) })
    // Robolectric records the start the module asked for instead of running it; building the
    // service from that intent gives it the same config.
    val intent = shadowOf(app).nextStartedService
    return Robolectric.buildService(FocusGuardService::class.java, intent).create()
        .startCommand(0, 1)
  }

  /** The label of the prompt the service started since the last look; null if none. */
  private fun prompted(): String? {
    // nextStartedActivity pops the latest start, so each prompt is seen once; a start of any other
    // activity counts as none.
    prompt = shadowOf(app).nextStartedActivity?.takeIf {
      it.component?.className == FocusPromptActivity::class.java.name
    }
    // The prompt names its app in the "app" query parameter of the intent's data.
    return prompt?.data?.getQueryParameter("app")
  }

  /** Opens the last prompt's activity as Android would. */
  private fun open() = Robolectric.buildActivity(FocusPromptActivity::class.java, prompt).setup()

  /** Monitors com.video, in the foreground, until its 10 s threshold passes and it prompts. */
  private fun promptForVideo() {
    foreground("com.video")
    monitor("""{"triggers":[{"packageName":"com.video","thresholdSeconds":10}]}""")
    pass(12)
    assertEquals("com.video", prompted())
  }

  @Test
  fun permissionsAndSettingsScreens() {
    // The three checks in the order usage access, overlay, battery optimizations, each resolved
    // through a promise.
    val checks = {
      val calls = listOf(guard::hasUsageAccess, guard::hasOverlayPermission,
          guard::isIgnoringBatteryOptimizations)
      calls.map { c -> ask { c(it) } }
    }
    val ops = shadowOf(service<AppOpsManager>(Context.APP_OPS_SERVICE))
    val usageOp = { mode: Int ->
      ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }
    // Usage access denied, with overlay and battery not yet granted in the shadows: all three read
    // false.
    usageOp(AppOpsManager.MODE_IGNORED)
    assertEquals(listOf(false, false, false), checks())
    usageOp(AppOpsManager.MODE_ALLOWED)
    ShadowSettings.setCanDrawOverlays(true)
    shadowOf(service<PowerManager>(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(listOf(true, true, true), checks())

    guard.openUsageAccessSettings()
    guard.openOverlaySettings()
    guard.requestIgnoreBatteryOptimizations()
    // The shadow hands the latest start first.
    val screens = List(3) { shadowOf(app).nextStartedActivity.let { "${it.action} ${it.data}" } }
        .reversed()
    val pkg = "package:${app.packageName}"
    // Usage access opens with no data; the other two carry a package: URI for this app.
    val expected = listOf(
        "${Settings.ACTION_USAGE_ACCESS_SETTINGS} null",
        "${Settings.ACTION_MANAGE_OVERLAY_PERMISSION} $pkg",
        "${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} $pkg",
    )
    assertEquals(expected, screens)
  }

  @Test
  fun weeklyUsageLongestFirst() {
    val usm = shadowOf(service<UsageStatsManager>(Context.USAGE_STATS_SERVICE))
    fun day(pkg: String, daysAgo: Int, ms: Long) {
      // Each row covers one hour starting daysAgo days before now, with ms of foreground time.
      val start = now() - daysAgo * 86_400_000L
      usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
          .setPackageName(pkg).setFirstTimeStamp(start).setLastTimeStamp(start + 3_600_000L)
          .setTotalTimeInForeground(ms).build())
    }
    day("com.video", 1, 60_000)
    day("com.video", 2, 60_000)
    day("com.chat", 1, 90_000)
    day("com.idle", 1, 0)
    // com.idle has no foreground time and com.old lies outside the week; neither is returned.
    day("com.old", 9, 500_000)
    val info = ApplicationInfo().apply {
      packageName = "com.chat"
      nonLocalizedLabel = "Chat"
    }
    // Only com.chat is installed with a label; com.video is reported under its package name.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.chat"
      applicationInfo = info
    })
    val rows = ask { guard.getWeeklyUsage(it) } as ReadableArray
    val got = List(rows.size()) { i ->
      rows.getMap(i)!!.run {
        "${getString("packageName")} ${getString("appLabel")} ${getDouble("totalTimeMs")}"
      }
    }
    // com.video's two days sum to 120000 ms and come ahead of com.chat's 90000.
    assertEquals(listOf("com.video com.video 120000.0", "com.chat Chat 90000.0"), got)
  }

  @Test
  fun monitoringPromptsOnceTheThresholdPasses() {
    assertEquals(false, ask { guard.isMonitoring(it) })
    foreground("com.video")
    val service = monitor("""{"triggers":[{"packageName":"com.video","thresholdSeconds":60}]}""")
    // In the foreground, so the system keeps it while the user is in another app.
    assertNotNull(shadowOf(service.get()).lastForegroundNotification)
    assertEquals(true, ask { guard.isMonitoring(it) })
    // 57 s in front is under the 60 s threshold; 3 s more reaches it.
    pass(57)
    assertNull(prompted())
    pass(3)
    assertEquals("com.video", prompted())
    assertEquals(true, ask { guard.stopMonitoring(it) })
    assertEquals(false, ask { guard.isMonitoring(it) })
    // Stopping monitoring also has Android stop the service, seen as the recorded stop.
    val stopped = shadowOf(app).nextStoppedService.component?.className
    assertEquals(FocusGuardService::class.java.name, stopped)
  }

  @Test
  fun promptShowsClosesAndHides() {
    promptForVideo()
    val audio = shadowOf(service<AudioManager>(Context.AUDIO_SERVICE))
    var window = open()
    Js.idle()
    // Opening the prompt requests audio focus; dismissing it abandons that request.
    assertNotNull(audio.lastAudioFocusRequest)
    assertTrue(guard.isFocusPromptOverlay())
    assertEquals("com.video", guard.getFocusPromptAppLabel())
    guard.dismissPrompt()
    Js.idle()
    assertTrue(window.get().isFinishing)
    // Once dismissed, the label reads empty.
    assertEquals("", guard.getFocusPromptAppLabel())
    assertNotNull(audio.lastAbandonedAudioFocusRequest)

    window = open()
    window.get().onBackPressed()
    assertTrue(window.get().isFinishing)
    assertFalse(guard.isFocusPromptOverlay())

    window = open()
    // MainActivity coming back to the front closes the prompt too.
    main.pause().resume()
    assertTrue(window.get().isFinishing)
    assertFalse(guard.isFocusPromptOverlay())

    assertEquals(false, ask { guard.isContentPlaying(it) })
    music(true)
    assertEquals(true, ask { guard.isContentPlaying(it) })
  }

  @Test
  fun noPromptAfterPracticeOrWithinTheCooldown() {
    foreground("com.video")
    monitor(
        """{"cooldownMinutes":5,"triggers":[{"packageName":"com.video","thresholdSeconds":10}]}""")
    // Practice holds prompts off for the 5 minute cooldown: nothing at 15 s, a prompt once 315 s
    // have passed.
    guard.notifyPracticed()
    pass(15)
    assertNull(prompted())
    pass(300)
    assertEquals("com.video", prompted())

    // The cooldown follows a prompt as well: back on com.video, nothing for 18 s, a prompt after
    // 318.
    foreground("com.chat")
    pass(3)
    foreground("com.video")
    pass(15)
    assertNull(prompted())
    pass(300)
    assertEquals("com.video", prompted())
  }

  @Test
  fun noPromptWhileAudioPlaysForThisAppOrWithoutTriggers() {
    music(true)
    foreground("com.video")
    val own = app.packageName
    val service = monitor(
        """{"cooldownMinutes":0,"triggers":[{"packageName":"com.video","thresholdSeconds":10},""" +
            """{"packageName":"$own","thresholdSeconds":10}]}""")
    pass(15)
    // Music playing holds the prompt back though the 10 s threshold has passed.
    assertNull(prompted())
    music(false)
    pass(3)
    // The threshold was already met, so 3 s after the music stops is enough.
    assertEquals("com.video", prompted())

    // This app's own package is a trigger here, yet 15 s in front gives no prompt.
    foreground(own)
    pass(15)
    assertNull(prompted())

    // A config with no triggers reaches the running service as its second start command; com.video
    // then gives no prompt.
    assertEquals(true, ask { guard.startMonitoring("""{"cooldownMinutes":0}""", it) })
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    foreground("com.video")
    pass(15)
    assertNull(prompted())
  }

  @Test
  fun promptLeftBySwitchingAppsReopensOnReturn() {
    promptForVideo()
    var window = open()
    // The prompt itself is this app in the foreground: it stays.
    foreground(app.packageName)
    pass(3)
    assertFalse(window.get().isFinishing)
    foreground("com.chat")
    pass(3)
    assertTrue(window.get().isFinishing)
    // The test takes the finished prompt through pause, stop and destroy as Android would.
    window.pause().stop().destroy()
    foreground("com.video")
    pass(3)
    // Returning to com.video brings the prompt back without waiting out a new threshold.
    assertEquals("com.video", prompted())

    // Closed by going home: it comes back too; dismissed: it does not.
    window = open()
    window.pause().stop().destroy()
    foreground("com.launcher")
    pass(3)
    foreground("com.video")
    pass(3)
    assertEquals("com.video", prompted())
    window = open()
    // After dismissPrompt, the same trip away and back gives no prompt.
    guard.dismissPrompt()
    window.pause().stop().destroy()
    foreground("com.chat")
    pass(3)
    foreground("com.video")
    pass(3)
    assertNull(prompted())
  }

  companion object {
    /**
     * Kept in the companion so the count outlives each test instance, putting every test's clock a
     * day past the one before.
     */
    private var day = 0L
  }
}
