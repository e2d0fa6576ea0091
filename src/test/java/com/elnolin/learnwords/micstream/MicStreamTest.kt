package com.elnolin.learnwords.micstream

import android.Manifest
import android.media.AudioRecord
import android.util.Base64
import com.elnolin.learnwords.Js
import com.elnolin.learnwords.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sign
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** MicStream as JS calls it, on audio fed through the AudioRecord shadow: a 20 ms frame a read. */
@RunWith(RobolectricTestRunner::class)
class MicStreamTest {
  private lateinit var m: MicStreamModule

  /**
   * The mic plays its script (kept in `played`), then silence: n > 0 gives n loud frames, n < 0
   * gives -n quiet ones, a function runs when the capture loop reaches it, "fail" fails every read
   * from then on. Each frame holds one value, made from its index.
   */
  private class Mic(vararg script: Any) : ShadowAudioRecord.AudioRecordSource {
    private val parts = ArrayDeque(script.toList())
    val played = ArrayList<Short>()
    val done = CountDownLatch(1)

    override fun readInShortArray(data: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
      while (parts.firstOrNull() is Function0<*>) (parts.removeFirst() as () -> Unit)()
      if (parts.firstOrNull() == "fail") return AudioRecord.ERROR_INVALID_OPERATION
      val n = parts.firstOrNull() as Int?
      if (n == null) done.countDown().also { Thread.sleep(1) }
      else if (n * n > 1) parts[0] = n - n.sign else parts.removeFirst()
      val v = (if (n == null) 0 else if (n > 0) 20_000 + played.size else played.size % 50)
          .toShort()
      if (n != null) played.add(v)
      data.fill(v, off, off + size)
      return size
    }

    /** The samples of frames [from, to). */
    fun pcm(from: Int, to: Int) = played.subList(from, to).flatMap { v -> List(320) { v } }

    fun finish() = assertTrue(done.await(10, TimeUnit.SECONDS))
  }

  private fun start(mic: Mic, vararg options: Pair<String, Int>, grant: Boolean = true): JsPromise {
    val activity = Js.start().get()
    if (grant) grant()
    ShadowAudioRecord.setSourceProvider { mic }
    m = Js.module(activity, "MicStream")
    val opts = JavaOnlyMap().apply { options.forEach { (k, v) -> putDouble(k, v.toDouble()) } }
    return JsPromise().also { m.start(opts, it); it.await() }
  }

  private fun grant() =
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /** The events of the name, once at least `n` have come. */
  private fun events(name: String, n: Int = 0): List<JSONObject> {
    val end = System.currentTimeMillis() + 10_000
    while (Js.events(name).size < n) {
      assertTrue("no $name", System.currentTimeMillis() < end)
      Thread.sleep(2)
    }
    return Js.events(name).map { JSONObject(it.substringAfter(' ')) }
  }

  private fun pcm(event: JSONObject): List<Short> {
    val b = Base64.decode(event.getString("pcm"), Base64.DEFAULT)
    return List(b.size / 2) { ((b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)).toShort() }
  }

  /** The event holds frames [from, to) of the mic's audio. */
  private fun assertSegment(mic: Mic, from: Int, to: Int, final: Boolean, silenceMs: Int, e: JSONObject) {
    assertEquals(mic.pcm(from, to), pcm(e))
    assertEquals((to - from) * 320, e.getInt("samples"))
    assertEquals(final, e.getBoolean("final"))
    assertEquals(silenceMs, e.getInt("silenceMs"))
  }

  @After
  fun release() {
    if (::m.isInitialized) m.release()
  }

  @Test
  fun speechGivesOneFinalSegmentWithItsPcm() {
    val before = System.currentTimeMillis().toDouble()
    val mic = Mic(-30, 20, -40)
    assertNull(start(mic).code)
    mic.finish()
    val final = events("MicStreamSegment").filter { it.getBoolean("final") }
    assertEquals(1, final.size)
    // 200 ms of pre-roll (8 quiet frames and the 2 that opened it), the speech, then 160 ms of the
    // 280 ms of silence that closed it.
    assertSegment(mic, 22, 58, true, 280, final[0])
    assertTrue(final[0].getDouble("emittedAt") in before..System.currentTimeMillis().toDouble())
  }

  @Test
  fun optionsSetTheEndpointer() {
    // Frames 0-29 quiet, 30-41 loud, 42-101 quiet (the floor that the first burst raised settles),
    // 102-121 loud, then quiet.
    val mic = Mic(-30, 12, -60, 20, -30)
    start(mic, "minVoicedMs" to 300, "enterConsecutiveMs" to 100, "hangMs" to 400,
        "debugLevelMs" to 200)
    mic.finish()
    // 12 loud frames are under 300 ms: nothing. The second burst opens on its 5th frame, so the
    // pre-roll holds 5 quiet frames; 400 ms of silence closes it.
    val final = events("MicStreamSegment").filter { it.getBoolean("final") }
    assertEquals(1, final.size)
    assertSegment(mic, 97, 130, true, 400, final[0])
    // A level every 10 frames: frames 9, 19, 29, ...
    val levels = events("MicStreamLevel")
    assertTrue(levels.size >= 15)
    assertEquals(9.0, levels[0].getDouble("rms"), 0.0)
    // The first burst opened a segment all the same, and 20 silent frames closed it.
    assertEquals(listOf(false, false, false, true, true, true, false),
        levels.take(7).map { it.getBoolean("inSpeech") })
  }

  @Test
  fun aPauseInSpeechGivesAnEagerPartialFirst() {
    // Frames 0-19 quiet, 20-34 loud, 35-40 quiet, 41-55 loud, then quiet.
    val mic = Mic(-20, 15, -6, 15, -30)
    start(mic)
    mic.finish()
    val segments = events("MicStreamSegment")
    assertEquals(listOf(false, false, true), segments.map { it.getBoolean("final") })
    assertSegment(mic, 12, 40, false, 100, segments[0])
    assertSegment(mic, 12, 64, true, 280, segments[2])
  }

  @Test
  fun aLongSegmentIsClosedAtMaxSegmentMs() {
    val mic = Mic(-20, 70, -30)
    start(mic, "maxSegmentMs" to 1000)
    mic.finish()
    val final = events("MicStreamSegment").filter { it.getBoolean("final") }
    assertEquals(2, final.size)
    assertSegment(mic, 12, 62, true, 0, final[0])
    // The speech goes on: the next segment opens on the next two frames.
    assertSegment(mic, 62, 98, true, 280, final[1])
  }

  @Test
  fun muteDropsTheUtteranceAndTheAudio() {
    val mic = Mic(-20, 10, { m.setMuted(true) }, 10, -30, { m.setMuted(false) }, -20, 15, -30)
    start(mic)
    mic.finish()
    // Muted over frames 30-69: the open utterance and the audio give nothing, and the pre-roll of
    // the next one starts after the unmute.
    val segments = events("MicStreamSegment")
    assertEquals(listOf(false, true), segments.map { it.getBoolean("final") })
    assertSegment(mic, 82, 113, true, 280, segments[1])
  }

  @Test
  fun pauseAndReleaseCloseTheOpenSegment() {
    val mic = Mic(-20, 15, { m.pause() }, 10, -30, { m.start(null, JsPromise()) }, -20, 12,
        { m.release() }, -5)
    start(mic)
    val segments = events("MicStreamSegment", 2)
    assertSegment(mic, 12, 35, true, 0, segments[0])
    // Paused, frames 35-74 are dropped; after the next start, release flushes the open segment.
    assertSegment(mic, 87, 107, true, 0, segments[1])
    // The loop ended: frame 107, read as release came, is the last one read.
    assertEquals(108, mic.played.size)
    assertEquals(2, events("MicStreamSegment").size)
  }

  @Test
  fun refusesWithoutPermissionAndReportsAFailedRead() {
    val mic = Mic(-5, "fail")
    assertEquals("not-allowed", start(mic, grant = false).code)
    assertTrue(mic.played.isEmpty())
    grant()
    m.start(null, JsPromise())
    assertEquals("mic-read-failed: -3", events("MicStreamError", 1)[0].getString("message"))
  }
}
