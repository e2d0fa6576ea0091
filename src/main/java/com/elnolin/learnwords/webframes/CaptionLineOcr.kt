/*
 * Finds caption rows in a video frame bitmap and reads their text with an ONNX Runtime recognition
 * model. prepare() must succeed before read() returns anything. It loads the model from the app
 * cache, downloading and hash-checking it when the cached size differs, and builds the alphabet
 * from the model's metadata. A failed load blocks retries for a minute. read() runs rows(), which
 * marks bright outlined or colored pixels and projects them into horizontal rectangles, then runs
 * recognize() on each rectangle to decode glyphs with x positions. The loaded model is the only
 * shared state, and close() releases its session.
 */
package com.elnolin.learnwords.webframes

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CaptionLineOcr(private val context: Context) : AutoCloseable {
  data class ModelConfig(
    val url: String,
    val sha256: String,
    val bytes: Long,
    val cacheName: String,
    val threads: Int,
    val inputHeight: Int,
    val minWidth: Int,
  ) {
    companion object {
      /**
       * The sha256 value is lowercased to match the lowercase hex digest built in download(). A
       * missing bytes key becomes 0, which turns off the download size checks.
       */
      fun from(map: ReadableMap) =
        ModelConfig(
          map.getString("url").orEmpty(),
          map.getString("sha256").orEmpty().lowercase(Locale.ROOT),
          if (map.hasKey("bytes")) map.getDouble("bytes").toLong() else 0L,
          map.getString("cacheName") ?: "caption-model.onnx",
          intOr(map, "threads", 2),
          intOr(map, "inputHeight", 48),
          intOr(map, "minWidth", 320),
        )
    }
  }

  data class RowParams(
    val marginFrac: Double,
    val lumaMin: Int,
    val peakMin: Int,
    val outlineLuma: Int,
    val outlineChromaMax: Int,
    val outlineDarkMax: Int,
    val coloredPeak: Int,
    val coloredChromaMin: Int,
    val coloredEdge: Int,
    val minInkFrac: Double,
    val minInkAbs: Int,
    val bridgeFrac: Double,
    val rowMinFrac: Double,
    val rowMaxFrac: Double,
    val columnMinFrac: Double,
    val centerTolerance: Double,
    val paddingFrac: Double,
    val maxRows: Int,
    val denseDivisor: Int,
  ) {
    companion object {
      fun from(map: ReadableMap?) =
        RowParams(
          doubleOr(map, "marginFrac", .08),
          intOr(map, "lumaMin", 137),
          intOr(map, "peakMin", 175),
          intOr(map, "outlineLuma", 175),
          intOr(map, "outlineChromaMax", 52),
          intOr(map, "outlineDarkMax", 95),
          intOr(map, "coloredPeak", 205),
          intOr(map, "coloredChromaMin", 35),
          intOr(map, "coloredEdge", 30),
          doubleOr(map, "minInkFrac", .014),
          intOr(map, "minInkAbs", 5),
          doubleOr(map, "bridgeFrac", .004),
          doubleOr(map, "rowMinFrac", .006),
          doubleOr(map, "rowMaxFrac", .044),
          doubleOr(map, "columnMinFrac", .05),
          doubleOr(map, "centerTolerance", .16),
          doubleOr(map, "paddingFrac", .008),
          intOr(map, "maxRows", 3),
          intOr(map, "denseDivisor", 4),
        )
    }
  }

  /**
   * x is measured in source bitmap pixels, and score is the raw model output for the chosen class.
   */
  data class Glyph(val text: String, val x: Double, val score: Float)
  data class Row(val bounds: Rect, val glyphs: List<Glyph>)

  data class Model(
    val session: OrtSession,
    val alphabet: List<String>,
    val config: ModelConfig,
  )

  private var model: Model? = null
  /**
   * This holds an elapsedRealtime value in milliseconds; prepare() does not try to load again
   * before it.
   */
  private var retryAt = 0L

  override fun close() {
    model?.session?.close()
    model = null
  }

  fun prepare(config: ModelConfig): Int {
    // Data class equality means any changed config field forces a reload. The return value is the
    // alphabet size, and 0 means no usable model.
    model?.takeIf { it.config == config }?.let { return it.alphabet.size }
    if (SystemClock.elapsedRealtime() < retryAt) return 0
    // The old session is released before loading, so a failed load leaves model null.
    close()
    model = load(config)
    return model?.alphabet?.size ?: 0
  }

  fun read(bitmap: Bitmap, params: RowParams): List<Row> {
    // Without a prepared model, no rows are detected or read.
    val current = model ?: return emptyList()
    return rows(bitmap, params).map { Row(it, recognize(bitmap, it, current)) }
  }

  private fun load(config: ModelConfig): Model? {
    var session: OrtSession? = null
    return try {
      // An empty URL or a hash that is not 64 characters returns null without starting the retry
      // backoff.
      if (config.url.isEmpty() || config.sha256.length != 64) null else {
        val file = File(context.cacheDir, config.cacheName)
        // A cached file is checked only by size; its hash is verified only while downloading.
        if (file.length() != config.bytes || !file.exists()) download(config, file)
        val created =
          OrtSession.SessionOptions().use {
            it.setIntraOpNumThreads(config.threads)
            it.setInterOpNumThreads(1)
            OrtEnvironment.getEnvironment().createSession(file.path, it)
          }
        session = created
        val metadata = created.metadata.customMetadata["character"].orEmpty()
        // Index 0 is the blank class skipped by recognize(); a space closes the alphabet.
        Model(
          created,
          listOf("") + metadata.lineSequence().filter { it.isNotEmpty() }.toList() + listOf(" "),
          config,
        )
      }
    } catch (error: Exception) {
      // This closes a session that was created before metadata or alphabet building failed, then
      // blocks loading for 60 seconds.
      session?.close()
      retryAt = SystemClock.elapsedRealtime() + 60_000
      Log.w("FrameOcr", "caption model unavailable", error)
      null
    }
  }

  private fun download(config: ModelConfig, target: File) {
    // The temp file sits in the target's directory, so the rename only replaces the model after
    // full verification. After a successful rename, the delete in finally finds nothing to remove.
    val partial = File.createTempFile("caption-model-", ".partial", target.parentFile)
    try {
      val hash = MessageDigest.getInstance("SHA-256")
      (URL(config.url).openConnection() as HttpURLConnection).run {
        try {
          connectTimeout = 10_000
          readTimeout = 15_000
          // A non-200 response throws, and load() turns the exception into the backoff.
          require(responseCode == 200) { "HTTP $responseCode" }
          inputStream.use { input ->
            partial.outputStream().use { output ->
              var total = 0L
              val bytes = ByteArray(16 * 1024)
              while (true) {
                val read = input.read(bytes)
                if (read < 0) break
                total += read
                // The download stops as soon as the stream passes the expected size; a bytes value
                // of 0 or less skips both size checks.
                require(config.bytes <= 0 || total <= config.bytes)
                hash.update(bytes, 0, read)
                output.write(bytes, 0, read)
              }
              require(config.bytes <= 0 || total == config.bytes)
            }
          }
        } finally {
          disconnect()
        }
      }
      val digest = hash.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
      // Short-circuiting means the rename is only attempted when the digest matches.
      require(digest == config.sha256 && partial.renameTo(target)) {
        "model hash mismatch"
      }
    } finally {
      partial.delete()
    }
  }

  // Marks bright pixels that either have a dark outline or stand out as colored text,
  // then projects them into horizontal caption rows.
  private fun rows(bitmap: Bitmap, p: RowParams): List<Rect> {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val luma = IntArray(pixels.size)
    val peak = IntArray(pixels.size)
    val chroma = IntArray(pixels.size)
    pixels.indices.forEach { index ->
      val r = Color.red(pixels[index])
      val g = Color.green(pixels[index])
      val b = Color.blue(pixels[index])
      // The weights sum to 256, so white gives (255*256) shr 8 = 255.
      luma[index] = (r * 77 + g * 150 + b * 29) shr 8
      peak[index] = max(r, max(g, b))
      chroma[index] = peak[index] - min(r, min(g, b))
    }
    // The neighbor distance scales with width: 1920 / 250 = 7.68 rounds to 8.
    val step = max(1, (width / 250.0).roundToInt())
    val ink = BooleanArray(pixels.size)
    val profile = IntArray(height)
    val margin = (p.marginFrac * width).roundToInt()
    // The eight neighbors sit at distance step, diagonals included. The loop bounds below keep
    // every neighbor index inside the array.
    val neighbors =
      intArrayOf(
        -step,
        step,
        -step * width,
        step * width,
        -step * width - step,
        -step * width + step,
        step * width - step,
        step * width + step,
      )

    for (y in step until height - step) {
      for (x in max(step, margin) until width - max(step, margin)) {
        val index = y * width + x
        // A pixel is ink only if it is bright and also either near-gray with a dark neighbor or
        // saturated and brighter than some neighbor by coloredEdge.
        val bright = luma[index] >= p.lumaMin && peak[index] >= p.peakMin
        var outline =
          luma[index] >= p.outlineLuma &&
            chroma[index] < p.outlineChromaMax &&
            neighbors.any { luma[index + it] < p.outlineDarkMax }
        val colored =
          peak[index] >= p.coloredPeak &&
            chroma[index] >= p.coloredChromaMin &&
            neighbors.any { peak[index] - peak[index + it] >= p.coloredEdge }
        outline = outline || colored
        if (bright && outline) {
          ink[index] = true
          profile[y] += 1
        }
      }
    }

    // At width 1920, max(5, round(26.88)) = 27 ink pixels make a line part of a row.
    val threshold = max(p.minInkAbs, (p.minInkFrac * width).roundToInt())
    // Gaps of up to bridge lines do not split a row; 1920 * .004 rounds to 8.
    val bridge = max(1, (p.bridgeFrac * width).roundToInt())

    fun projected(rowThreshold: Int): List<Rect> {
      val found = ArrayList<Rect>()
      var start = -1
      var end = -1
      fun close(y: Int) {
        // A gap of at most bridge lines since the last ink line keeps the run open.
        if (start < 0 || y - end <= bridge) return
        val h = end - start + 1
        // At width 1920, row height must be between max(3, 12) = 12 and 84 pixels.
        if (h <= (p.rowMaxFrac * width).roundToInt() && max(3, (p.rowMinFrac * width).roundToInt()) <= h) {
          // A column counts when at least max(2, h/8) of the row's lines are ink there; for h = 40
          // that is 5.
          val columns = (margin until width - margin).filter { x ->
            (start..end).count { y -> ink[y * width + x] } >= max(2, h / 8)
          }
          // The row needs enough ink columns (96 at 1920 wide), and its median column must lie
          // within centerTolerance of mid-frame, between 0.34 and 0.66 of the width with the
          // defaults.
          if (
            columns.size >= p.columnMinFrac * width &&
              abs(columns[columns.size / 2] / width.toDouble() - .5) <=
                p.centerTolerance
          ) {
            val pad = max(2, (p.paddingFrac * width).roundToInt())
            // Trimming 1% of columns at each end ignores stray ink; 500 columns drop 5 from each
            // side.
            val trim = columns.size / 100
            found +=
              Rect(
                max(0, columns[trim] - pad),
                max(0, start - pad),
                min(width, columns[columns.lastIndex - trim] + pad + 1),
                min(height, end + 1 + pad),
              )
          }
        }
        // The run resets whether or not it was accepted.
        start = -1
      }
      // Runs past the bottom by the bridge so a row touching the edge is still closed.
      for (y in 0..height + bridge) {
        if (y < height && profile[y] >= rowThreshold) {
          if (start < 0) start = y
          end = y
        } else close(y)
      }
      return found
    }

    // If the base threshold finds nothing, the scan retries with a threshold taken from the
    // densest line, but only when that threshold is stricter. For a peak of 400 with divisor 4, it
    // retries at 100. Rows come out top to bottom, and the first maxRows are kept.
    return projected(threshold).ifEmpty {
      val densityThreshold = (profile.maxOrNull() ?: 0) / max(1, p.denseDivisor)
      if (densityThreshold <= threshold) emptyList() else projected(densityThreshold)
    }.take(p.maxRows)
  }

  // Greedy decoding: best class per time step, dropping blanks and repeats.
  private fun recognize(bitmap: Bitmap, bounds: Rect, current: Model): List<Glyph> {
    val height = current.config.inputHeight
    // Aspect ratio is kept at the model height: a 600x40 crop at height 48 becomes 720 wide.
    val width =
      ceil(height * bounds.width().toDouble() / bounds.height()).toInt().coerceIn(
        1,
        2048,
      )
    // Columns past the resized crop stay 0f, which is the normalized midpoint of the pixel range.
    val outputWidth = max(current.config.minWidth, width)
    val row = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height())
    val resized = Bitmap.createScaledBitmap(row, width, height, true)
    val pixels = IntArray(width * height)
    resized.getPixels(pixels, 0, width, 0, 0, width, height)
    // Intermediate bitmaps are recycled unless createBitmap or createScaledBitmap returned an
    // existing object.
    if (resized !== row && resized !== bitmap) resized.recycle()
    if (row !== bitmap) row.recycle()
    val values = FloatArray(3 * height * outputWidth)
    val plane = height * outputWidth
    for (y in 0 until height) {
      for (x in 0 until width) {
        val pixel = pixels[y * width + x]
        val index = y * outputWidth + x
        // The tensor is planar, in blue, green, red order, scaled so that 0 maps to -1 and 255
        // maps to 1.
        values[index] = Color.blue(pixel) / 127.5f - 1f
        values[plane + index] = Color.green(pixel) / 127.5f - 1f
        values[plane * 2 + index] = Color.red(pixel) / 127.5f - 1f
      }
    }

    val glyphs = ArrayList<Glyph>()
    OnnxTensor.createTensor(
      OrtEnvironment.getEnvironment(),
      FloatBuffer.wrap(values),
      longArrayOf(1, 3, height.toLong(), outputWidth.toLong()),
    ).use { tensor ->
      current.session.run(mapOf(current.session.inputNames.first() to tensor)).use { result ->
        val (scores) = result[0].value as Array<Array<FloatArray>>
        // This gives source pixels per time step. With a 600-pixel crop, width 720, outputWidth
        // 720 and 180 steps, it is 600*720/(180*720) ≈ 3.33, and each glyph sits at the center of
        // its step.
        val slice = bounds.width() * outputWidth.toDouble() / (scores.size * width)
        // previous starts as blank, so a glyph in the first step is emitted. A class repeated
        // across steps is emitted once, and a blank between two equal classes lets both through.
        var previous = 0
        scores.forEachIndexed { index, row ->
          var best = 0
          for (candidate in 1 until row.size) {
            if (row[candidate] > row[best]) best = candidate
          }
          // Class indices past the alphabet are dropped.
          if (best != 0 && best != previous && best < current.alphabet.size) {
            glyphs += Glyph(
              current.alphabet[best],
              bounds.left + (index + .5) * slice,
              row[best],
            )
          }
          previous = best
        }
      }
    }
    return glyphs
  }
}

/** The map's number under [key] as an Int, or [fallback] when the map or the key is missing. */
private fun intOr(map: ReadableMap?, key: String, fallback: Int): Int =
  if (map != null && map.hasKey(key) && !map.isNull(key)) map.getDouble(key).toInt() else fallback

/** The map's number under [key], or [fallback] when the map or the key is missing. */
private fun doubleOr(map: ReadableMap?, key: String, fallback: Double): Double =
  if (map != null && map.hasKey(key) && !map.isNull(key)) map.getDouble(key) else fallback
