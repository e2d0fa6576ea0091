package com.elnolin.learnwords.webframes

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaFormat.KEY_MAX_INPUT_SIZE
import android.media.MediaFormat.MIMETYPE_AUDIO_AAC
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebSettings
import com.elnolin.learnwords.Js
import com.elnolin.learnwords.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** MediaProbe's jobs as JS calls them, on media that the test makes (every sample 10 ms). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractor::class])
class MediaProbeTest {
  private val probe by lazy { Js.module<MediaProbeModule>(Js.start().get(), "MediaProbe") }
  private val url = "https://media.test/v.mp4"

  @Before
  fun decoder() {
    // The test's "AAC decoder" widens each coded byte to a 16-bit sample.
    ShadowMediaCodec.addDecoder(MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1024, 2048) { i, o ->
      while (i.hasRemaining()) o.putShort((i.get() * 256).toShort())
    })
  }

  private fun bytes(n: Int, f: (Int) -> Int) = ByteArray(n) { f(it).toByte() }

  private fun video() = MediaFormat.createVideoFormat("video/avc", 64, 36).apply { setInteger(KEY_MAX_INPUT_SIZE, 4) }

  /** One sample: 10 ms, one byte a channel; csd-0 says AAC LC, 16 kHz, mono unless given. */
  private fun audio(rate: Int, channels: Int, lang: String? = null, default: Boolean = false, mime: String = MIMETYPE_AUDIO_AAC, csd: ByteArray = byteArrayOf(0x14, 0x08)) =
    MediaFormat.createAudioFormat(mime, rate, channels).apply {
      setInteger(KEY_MAX_INPUT_SIZE, rate / 100 * channels)
      lang?.let { setString(MediaFormat.KEY_LANGUAGE, it) }
      if (default) setInteger(MediaFormat.KEY_IS_DEFAULT, 1)
      setByteBuffer("csd-0", ByteBuffer.wrap(csd))
    }

  private fun media(url: String, vararg tracks: Pair<MediaFormat, ByteArray>) =
    tracks.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), it.first, it.second) }

  private fun call(job: MediaProbeModule.(JsPromise) -> Unit) = JsPromise().also { probe.job(it); it.await() }

  private fun result(job: MediaProbeModule.(JsPromise) -> Unit) = call(job).value as ReadableMap

  /** The 16 kHz samples of [r] match [coded] (in coded bytes) up to rounding. */
  private fun assertPcm(coded: List<Double>, r: ReadableMap) {
    val pcm = ByteBuffer.wrap(Base64.decode(r.getString("pcm"), 0)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    assertEquals(coded.size, pcm.remaining())
    coded.forEachIndexed { i, b -> assertEquals("sample $i", b * 256, pcm.get(i).toDouble(), 1.0) }
  }

  @Test
  fun decodeAudioDecodesTheWindowWithTheWebViewsHeaders() {
    val coded = bytes(1600) { it % 200 - 100 }
    media(url, audio(16000, 1, "ja") to coded)
    CookieManager.getInstance().setCookie(url, "sid=7")
    val headers = JavaOnlyMap().apply { putString("Referer", "https://media.test/") }
    val r = result { decodeAudio(url, headers, 25.0, 30.0, it) }
    // The window's frames alone: 400 until 880; those before and after it are left out.
    assertPcm((400 until 880).map { coded[it].toDouble() }, r)
    assertEquals(25.0, r.getDouble("startMs"), 0.001)
    assertEquals(16000, r.getInt("sampleRate"))
    assertEquals("ja", r.getString("audioLang"))
    assertEquals(0, r.getInt("audioTrack"))
    assertEquals("sid=7", TimedExtractor.headers["Cookie"])
    assertEquals("https://media.test/", TimedExtractor.headers["Referer"])
    assertEquals(WebSettings.getDefaultUserAgent(RuntimeEnvironment.getApplication()), TimedExtractor.headers["User-Agent"])
  }

  @Test
  fun stereoIsMixedToMono() {
    val coded = bytes(3200) { if (it % 2 == 0) it / 2 % 100 else -40 }
    media(url, audio(16000, 2) to coded)
    assertPcm((0 until 800).map { (it % 100 - 40) / 2.0 }, result { decodeAudio(url, null, 0.0, 50.0, it) })
  }

  @Test
  fun audioAt48kHzIsAveragedDownTo16kHz() {
    val coded = bytes(4800) { it % 96 }
    media(url, audio(48000, 1) to coded)
    assertPcm((0 until 800).map { (it * 3 % 96 + 1).toDouble() }, result { decodeAudio(url, null, 0.0, 50.0, it) })
  }

  @Test
  fun extractAacFramesTheWindowsSamplesInAdts() {
    val coded = bytes(1600) { it }
    media(url, audio(16000, 1) to coded)
    val r = result { extractAac(url, null, 25.0, 40.0, it) }
    // Samples at 20..60 ms: the one holding the start through the last one starting in the window.
    val adts = ByteArrayOutputStream()
    for (k in 2..6) {
      adts.write(bytes(7) { listOf(0xFF, 0xF1, 0x60, 0x40, 0x14, 0xFF, 0xFC)[it] })
      adts.write(coded, k * 160, 160)
    }
    assertArrayEquals(adts.toByteArray(), Base64.decode(r.getString("adts"), 0))
    assertEquals(20.0, r.getDouble("startMs"), 0.001)
    // HE-AAC signalled explicitly (object type 5, 16 kHz core, LC within): ADTS gives the LC profile.
    media("$url?he", audio(16000, 1, csd = bytes(3) { listOf(0x2C, 0x0A, 0x88)[it] }) to coded)
    assertEquals(0x60, Base64.decode(result { extractAac("$url?he", null, 25.0, 40.0, it) }.getString("adts"), 0)[2].toInt())
  }

  @Test
  fun cutClipCopiesVideoFromTheSyncSampleBeforeTheStartWithThePlayedAudio() {
    val v = bytes(40) { it }
    val a = bytes(1600) { it % 90 }
    media(url, video() to v, audio(16000, 1) to a)
    val out = File(RuntimeEnvironment.getApplication().cacheDir, "clips/c.mp4")
    val r = result { cutClip(url, null, 45.0, 30.0, "file://$out", it) }
    // Video syncs at 0, 30, 60, 90 ms: the clip runs from 30 ms through the samples at 70 ms.
    val clip = ByteArrayOutputStream()
    for (k in 3..7) {
      clip.write(v, k * 4, 4)
      clip.write(a, k * 160, 160)
    }
    assertArrayEquals(clip.toByteArray(), out.readBytes())
    assertEquals(30.0, r.getDouble("startMs"), 0.001)
    assertEquals(40.0, r.getDouble("durMs"), 0.001)
    assertEquals(clip.size().toDouble(), r.getDouble("bytes"), 0.0)
  }

  @Test
  fun thePlayedTrackIsTheDefaultOneElseTheFirst() {
    media(url, video() to ByteArray(40), audio(16000, 1, "en") to ByteArray(1600), audio(16000, 1, "ja", true) to ByteArray(1600))
    media("$url?2", video() to ByteArray(40), audio(16000, 1, "en") to ByteArray(1600), audio(16000, 1, "ja") to ByteArray(1600))
    val r = result { extractAac(url, null, 0.0, 10.0, it) }
    assertEquals(2, r.getInt("audioTrack"))
    assertEquals("ja", r.getString("audioLang"))
    val tracks = (0..1).map { r.getArray("audioTracks")!!.getMap(it)!! }
    assertEquals(listOf(1 to "en", 2 to "ja"), tracks.map { it.getInt("index") to it.getString("lang") })
    assertEquals(listOf(false, true), tracks.map { it.getBoolean("default") })
    assertEquals("en", result { extractAac("$url?2", null, 0.0, 10.0, it) }.getString("audioLang"))
  }

  @Test
  fun rejectsNoAudioTrackNoVideoTrackAndAudioThatIsNotAac() {
    media(url, video() to ByteArray(40))
    media("$url?opus", audio(16000, 1, mime = "audio/opus") to ByteArray(1600))
    val out = File(RuntimeEnvironment.getApplication().cacheDir, "c.mp4")
    assertEquals("media_decode_failed", call { decodeAudio(url, null, 0.0, 10.0, it) }.code)
    assertEquals("media_extract_failed", call { extractAac(url, null, 0.0, 10.0, it) }.code)
    assertEquals("media_clip_failed", call { cutClip(url, null, 0.0, 10.0, out.path, it) }.code)
    assertEquals("not_aac", call { extractAac("$url?opus", null, 0.0, 10.0, it) }.code)
    assertEquals("media_clip_failed", call { cutClip("$url?opus", null, 0.0, 10.0, out.path, it) }.code)
    assertFalse(out.exists())
  }
}

/**
 * Robolectric's extractor, given what a media file has beyond addTrack's bytes: each track is cut
 * into samples of its KEY_MAX_INPUT_SIZE bytes, 10 ms apart (every audio sample and every third
 * video sample a sync sample); seekTo goes back to a sync sample, and selected tracks interleave by
 * time. It keeps the headers of the last setDataSource.
 */
@Implements(MediaExtractor::class)
class TimedExtractor : ShadowMediaExtractor() {
  private val next = sortedMapOf<Int, Int>()

  private fun data(t: Int): ByteArray =
    ReflectionHelpers.getField(ReflectionHelpers.getField<List<Any>>(this, "tracks")[t], "sampleData")

  private fun size(t: Int) = getTrackFormat(t).getInteger(KEY_MAX_INPUT_SIZE)

  private fun sync(t: Int, i: Int) = i % 3 == 0 || getTrackFormat(t).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/")

  private fun current() = next.entries.filter { it.value < data(it.key).size / size(it.key) }.minByOrNull { it.value }?.key ?: -1

  @Implementation
  override fun setDataSource(path: String?, headers: MutableMap<String, String>?) {
    Companion.headers = headers!!
    super.setDataSource(path, headers)
  }

  @Implementation override fun selectTrack(index: Int) { next[index] = 0 }

  @Implementation override fun unselectTrack(index: Int) { next.remove(index) }

  @Implementation override fun getSampleTrackIndex() = current()

  @Implementation fun getSampleTime(): Long = current().let { if (it < 0) -1 else next[it]!! * 10_000L }

  @Implementation
  fun getSampleFlags(): Int = current().let { if (it >= 0 && sync(it, next[it]!!)) MediaExtractor.SAMPLE_FLAG_SYNC else 0 }

  @Implementation
  override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    val t = current()
    if (t < 0) return -1
    buffer.position(offset)
    buffer.put(data(t), next[t]!! * size(t), size(t))
    return size(t)
  }

  @Implementation
  override fun advance(): Boolean {
    current().let { if (it >= 0) next[it] = next[it]!! + 1 }
    return current() >= 0
  }

  @Implementation
  fun seekTo(timeUs: Long, mode: Int) {
    for (t in next.keys) next[t] = (0..minOf(timeUs / 10_000, data(t).size / size(t) - 1L).toInt()).last { sync(t, it) }
  }

  companion object {
    @Volatile var headers: Map<String, String> = emptyMap()
  }
}
