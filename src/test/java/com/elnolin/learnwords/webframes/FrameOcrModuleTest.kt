package com.elnolin.learnwords.webframes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import com.elnolin.learnwords.Js
import com.elnolin.learnwords.JsPromise
import com.elnolin.learnwords.launch.LaunchCoverModule
import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** FrameOcr as JS calls it: words of a screen rectangle or an image, caption rows, video scans. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameOcrModuleTest {
  private val activity = Js.start().get()
  private val ocr = Js.module<FrameOcrModule>(activity, "FrameOcr")
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { it.sendResponseHeaders(200, model.size.toLong()); it.responseBody.use { o -> o.write(model) } }
    start()
  }

  @After fun stop() = server.stop(0)

  private fun call(f: (JsPromise) -> Unit) = JsPromise().also { f(it); it.await(60_000) }

  private fun json(f: (JsPromise) -> Unit) = JSONObject(call(f).value.toString())

  private fun map(vararg kv: Pair<String, Any>) = JavaOnlyMap().apply {
    kv.forEach { (k, v) -> if (v is String) putString(k, v) else putDouble(k, (v as Number).toDouble()) }
  }

  private fun bitmap(w: Int, h: Int, back: Int, draw: Canvas.(Paint) -> Unit): Bitmap =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
      Canvas(it).apply { drawColor(back); draw(Paint().apply { color = Color.WHITE; textSize = 48f }) }
    }

  private fun png(w: Int, h: Int, back: Int, draw: Canvas.(Paint) -> Unit): String {
    val bmp = bitmap(w, h, back, draw)
    val out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Base64.getEncoder().encodeToString(out.toByteArray())
  }

  /** n white strokes 3 px wide, 8 px apart, as glyphs of a caption row. */
  private fun Canvas.strokes(x: Int, y: Int, n: Int, h: Int, p: Paint) =
    repeat(n) { drawRect(x + 8f * it, y.toFloat(), x + 8f * it + 3, y + h.toFloat(), p) }

  /** A protobuf message: Int fields as varints, strings and bytes length-delimited. */
  private fun pb(vararg fields: Pair<Int, Any>): ByteArray = ByteArrayOutputStream().apply {
    fun varint(v: Int) { var n = v; while (n > 0x7f) { write(n and 0x7f or 0x80); n = n ushr 7 }; write(n) }
    for ((tag, v) in fields) if (v is Int) { varint(tag shl 3); varint(v) } else {
      val b = v as? ByteArray ?: v.toString().toByteArray()
      varint(tag shl 3 or 2); varint(b.size); write(b)
    }
  }.toByteArray()

  /**
   * ONNX model (IR 6, opset 11, `character` metadata "x"): input [1, 3, H, W]; ReduceMean over
   * channels and rows, Unsqueeze, Mul by [-1, 1] give scores [1, W, 2] of blank and "x" per column.
   */
  private val model: ByteArray = run {
    fun ints(name: String, vararg v: Int) = 5 to pb(1 to name, *v.map { 8 to it }.toTypedArray(), 20 to 7)
    val k = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(-1f).putFloat(1f).array()
    val float = pb(1 to pb(1 to 1))
    pb(1 to 6, 8 to pb(2 to 11), 14 to pb(1 to "character", 2 to "x"), 7 to pb(
      1 to pb(1 to "in", 2 to "m", 4 to "ReduceMean", ints("axes", 1, 2), 5 to pb(1 to "keepdims", 3 to 0, 20 to 2)),
      1 to pb(1 to "m", 2 to "u", 4 to "Unsqueeze", ints("axes", 2)),
      1 to pb(1 to "u", 1 to "k", 2 to "out", 4 to "Mul"),
      2 to "g", 5 to pb(1 to 2, 2 to 1, 8 to "k", 9 to k),
      11 to pb(1 to "in", 2 to float), 12 to pb(1 to "out", 2 to float)))
  }
  private val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }

  private fun prepare(hash: String = sha) = call {
    ocr.prepareCaptionModel(map("url" to "http://127.0.0.1:${server.address.port}/m.onnx", "sha256" to hash, "bytes" to model.size), it)
  }.value

  @Test
  fun readsTheWordsOfAnImageAndOfAScreenRectangle() {
    val image = png(600, 120, Color.WHITE) { it.color = Color.BLACK; drawText("HELLO WORLD", 20f, 80f, it) }
    val line = json { ocr.recognizeImage(image, it) }.getJSONArray("lines").getJSONObject(0)
    assertEquals("HELLO WORLD", line.getString("text"))
    val words = line.getJSONArray("words")
    assertEquals("WORLD", words.getJSONObject(1).getString("text"))
    // Boxes are [left, top, width, height] as fractions of the image: HELLO starts at x 20 of 600.
    assertEquals(20 / 600.0, words.getJSONObject(0).getJSONArray("box").getDouble(0), .01)

    Js.module<LaunchCoverModule>(activity, "LaunchCover").hide(false)
    val text = TextView(activity).apply { text = "QUICK FOX"; textSize = 40f; setTextColor(Color.BLACK) }
    activity.addContentView(text.apply { setBackgroundColor(Color.WHITE) }, LayoutParams(-1, 200))
    Js.idle()
    val d = activity.window.decorView
    val lines = json { ocr.recognize(0.0, 0.0, d.width.toDouble(), d.height.toDouble(), it) }.getJSONArray("lines")
    assertEquals("QUICK FOX", lines.getJSONObject(0).getString("text"))
  }

  @Test
  fun rejectsWhileBusyATinyRectangleAndBytesThatAreNoImage() {
    val first = JsPromise()
    ocr.recognize(0.0, 0.0, 100.0, 100.0, first)
    assertEquals("ocr_busy", call { ocr.recognizeImage(png(20, 20, Color.WHITE) {}, it) }.code)
    first.await(60_000)
    assertEquals(null, first.code)
    assertEquals("ocr_no_window", call { ocr.recognize(0.0, 0.0, 7.0, 100.0, it) }.code)
    assertEquals("ocr_bad_image", call { ocr.recognizeImage("bm8gaW1hZ2U=", it) }.code)
  }

  @Test
  fun readsCaptionRowsWithTheDownloadedModel() {
    assertEquals(3, prepare())
    val image = png(400, 300, Color.BLACK) { strokes(150, 240, 12, 12, it) }
    val row = json { ocr.recognizeImageCaptions(image, null, it) }.getJSONArray("rows").getJSONObject(0)
    // The strokes span x 150..240 and y 240..251, padded by 3 px.
    assertEquals("[0.3675,0.79,0.2425,0.06]", row.getJSONArray("box").toString())
    val glyphs = row.getJSONArray("glyphs")
    assertEquals(12, glyphs.length())
    assertEquals("x", glyphs.getJSONArray(11).getString(0))
    assertEquals(150 / 400.0, glyphs.getJSONArray(0).getDouble(1), .005)
  }

  @Test
  fun aModelWhoseHashDoesNotMatchGivesZeroAndBacksOffAMinute() {
    assertEquals(0, prepare("0".repeat(64)))
    assertEquals(0, prepare())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    assertEquals(3, prepare())
  }

  @Test
  fun dropsRowsOutsideTheSizeAndCentreLimits() {
    prepare()
    // A row 30 px high (over 4.4% of the width) in the middle, and one 12 px high at x 40..115.
    val image = png(400, 300, Color.BLACK) { strokes(160, 40, 10, 30, it); strokes(40, 240, 10, 12, it) }
    fun tops(p: JavaOnlyMap) = json { ocr.recognizeImageCaptions(image, p, it) }.getJSONArray("rows")
      .let { rows -> List(rows.length()) { rows.getJSONObject(it).getJSONArray("box").getDouble(1) } }
    assertEquals(listOf<Double>(), tops(map()))
    assertEquals(listOf(37 / 300.0), tops(map("rowMaxFrac" to .1)))
    assertEquals(listOf(237 / 300.0), tops(map("centerTolerance" to .5)))
  }

  /** The luma of a 320x180 frame: black, with [text] drawn white low in it. */
  private fun luma(text: String?): ByteArray {
    val bmp = bitmap(320, 180, Color.BLACK) { p -> text?.let { drawText(it, 20f, 160f, p.apply { textSize = 40f }) } }
    return IntArray(320 * 180).also { bmp.getPixels(it, 0, 320, 0, 0, 320, 180) }.map { Color.red(it).toByte() }.toByteArray()
  }

  @Test
  @Config(shadows = [TimedExtractor::class, ImageCodec::class])
  fun scanVideoSamplesTheCaptionBandAndReadsEachNewCaption() {
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(320 * 180, 320 * 180) { i, o -> o.put(i) })
    // 50 frames 10 ms apart: 10 black, 20 with HELLO, 20 with GOODBYE.
    val frames = listOf(null to 10, "HELLO" to 20, "GOODBYE" to 20).flatMap { (t, n) -> luma(t).let { f -> List(n) { f } } }
    val format = MediaFormat.createVideoFormat("video/avc", 320, 180).apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 320 * 180) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("https://video.test/v.mp4"), format, frames.reduce(ByteArray::plus))
    val out = json { ocr.scanVideo("https://video.test/v.mp4", null, map("stepMs" to 40, "edgeStride" to 2), it) }
    val samples = out.getJSONArray("samples").let { a -> List(a.length()) { a.getJSONObject(it) } }
    // Each sample: time, state and since (in ms), and the lines read on a new caption.
    val lines = { s: JSONObject -> s.optJSONArray("lines")?.let { a -> List(a.length()) { a.getJSONObject(it).getString("text") } } }
    assertEquals(
      listOf("0 empty 0 null", "40 empty 10 null", "80 empty 50 null", "120 new 100 [HELLO]", "160 same 130 null",
        "200 same 170 null", "240 same 210 null", "280 same 250 null", "320 new 300 [GOODBYE]", "360 same 330 null",
        "400 same 370 null", "440 same 410 null", "480 same 450 null"),
      samples.map { "${it.getInt("t")} ${it.getString("state")} ${it.getInt("since")} ${lines(it)}" })
    assertEquals(1.0, samples[4].getDouble("iou"), 0.0)
    // Every frame and the end of stream are decoded; frames come 10 ms apart.
    assertEquals(listOf(51, 2, 10), listOf(out.getInt("decoded"), out.getInt("recognized"), out.getInt("frameMs")))
  }
}

/**
 * Robolectric's codec, with the decoded frame image that a device's decoder gives: the output
 * buffer as a YUV_420_888 image whose plane 0 is the frame's luma (row stride the width, pixel
 * stride 1), as the test's decoder passes each frame's luma through.
 */
@Implements(MediaCodec::class)
class ImageCodec : ShadowMediaCodec() {
  @Implementation
  protected fun getImage(input: Boolean, index: Int): Image {
    val luma = getBuffer(input, index)
    val format = getOutputFormat()
    val w = format.getInteger(MediaFormat.KEY_WIDTH)
    val h = format.getInteger(MediaFormat.KEY_HEIGHT)
    return object : Image() {
      init { mIsImageValid = true }
      override fun getFormat() = ImageFormat.YUV_420_888
      override fun getWidth() = w
      override fun getHeight() = h
      override fun getTimestamp() = 0L
      override fun getTransform() = 0
      override fun getScalingMode() = 0
      override fun getPlanes() = arrayOf<Plane>(object : Plane() {
        override fun getRowStride() = w
        override fun getPixelStride() = 1
        override fun getBuffer() = luma
      })
      override fun close() { mIsImageValid = false }
    }
  }
}
