/*
 * Reads text on the device from three sources: a rectangle of the current screen, a base64-encoded
 * image, or frames decoded from a video, and returns the results to JavaScript through the React
 * Native bridge. Screen and image requests both end in runRecognizer. It sends the bitmap to the
 * caption row reader when row params are given, and to the general recognizer otherwise, with
 * boxes normalized to that bitmap. A single busy flag rejects new screen or image requests until
 * the previous one has released it. The video scan builds coarse ink masks from the luma plane of
 * a caption band and only recognizes frames whose mask has changed enough. Bitmap work, PixelCopy
 * callbacks, model preparation and scans all run in order on one handler thread, and the
 * recognizer client is created on first use and shared.
 */
package com.elnolin.learnwords.webframes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import kotlin.math.max
import kotlin.math.min
import unnamed.OcrExecutors
import unnamed.OcrImage
import unnamed.OcrRecognizer
import unnamed.OcrTasks
import unnamed.RecognizedText
import unnamed.RecognizerClients
import unnamed.RecognizerOptions

/**
 * On-device text recognition for video frames:
 *  - recognize / recognizeCaptions — a screen rect copied with PixelCopy
 *  - recognizeImage / recognizeImageCaptions — a base64-encoded image
 *  - scanVideo — decodes a video and samples its caption band over time
 * Bitmaps are recycled as soon as the text is read.
 */
class FrameOcrModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Every handler.post below runs on this one thread in order, so a long scanVideo delays any
   * request queued after it.
   */
  private val thread = HandlerThread("frame-ocr").apply { start() }
  private val handler = Handler(thread.looper)

  /**
   * Created on first use by scanVideo or runRecognizer; cleared in invalidate.
   */
  private var recognizer: OcrRecognizer? = null

  /** Set while a frame is being recognized; new frames are rejected meanwhile. */
  @Volatile private var busy = false

  /**
   * Its prepare, read and close calls all happen on the handler thread, through posted tasks or
   * PixelCopy callbacks.
   */
  private val captions = CaptionLineOcr(reactContext)

  /** Caption-band position, grid size and ink thresholds for [inkMask]. */
  class MaskParams(
    val top: Double, val bottom: Double, val cols: Int, val rows: Int,
    val bright: Int, val dark: Int, val rim: Int, val cellInk: Double,
  )

  companion object {
    const val NAME = "FrameOcr"
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    // The recognizer's and the caption reader's closes are posted, so they run after work already
    // queued; quitSafely lets those queued messages finish before the looper stops.
    handler.post {
      recognizer?.close()
      recognizer = null
      captions.close()
    }
    thread.quitSafely()
    super.invalidate()
  }

  @ReactMethod
  fun isSupported(promise: Promise) {
    // PixelCopy from a Window needs API 26, so this matches the check in recognizeScreen.
    promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
  }

  /** Prepares the caption model on the OCR thread. */
  @ReactMethod
  fun prepareCaptionModel(config: ReadableMap, promise: Promise) {
    // The config is parsed on the calling thread; preparing the model happens on the OCR thread,
    // and its result goes to JavaScript as returned.
    val cfg = CaptionLineOcr.ModelConfig.from(config)
    handler.post {
      try {
        promise.resolve(captions.prepare(cfg))
      } catch (e: Exception) {
        promise.reject("ocr_model_failed", e)
      }
    }
  }

  /**
   * Screen lane. Rect is in decor-view pixels. Resolves { lines: [{text, box, words}], ms };
   * boxes normalized to the captured bitmap.
   */
  @ReactMethod
  fun recognize(x: Double, y: Double, w: Double, h: Double, promise: Promise) {
    // A null row config selects the full-recognizer path in runRecognizer.
    recognizeScreen(x, y, w, h, null, promise)
  }

  /** recognize() through the caption row reader; resolves { rows: [{box, glyphs}], width,
   *  height, ms }. `rowParams` may be null. */
  @ReactMethod
  fun recognizeCaptions(
    x: Double, y: Double, w: Double, h: Double, rowParams: ReadableMap?, promise: Promise,
  ) {
    // Whatever from returns is passed on; a non-null value selects the caption row reader.
    recognizeScreen(x, y, w, h, CaptionLineOcr.RowParams.from(rowParams), promise)
  }

  private fun recognizeScreen(
    rx: Double, ry: Double, rw: Double, rh: Double,
    rows: CaptionLineOcr.RowParams?, promise: Promise,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.reject("ocr_unsupported", "PixelCopy needs Android 8")
      return
    }
    // Rejects while an earlier screen or image request still holds the flag.
    if (busy) {
      promise.reject("ocr_busy", "previous frame still running")
      return
    }
    val window = reactContext.currentActivity?.window
    // Rectangles under 8px in either direction are rejected with the same code as a missing
    // window.
    if (window == null || rw < 8 || rh < 8) {
      promise.reject("ocr_no_window", "no window")
      return
    }

    val decor = window.decorView
    // Clamps the rect to the decor view and keeps it at least 1px, e.g. decor width 1080, rx=-20,
    // rw=500 gives x0=0, x1=480.
    val x0 = rx.toInt().coerceIn(0, decor.width - 1)
    val y0 = ry.toInt().coerceIn(0, decor.height - 1)
    val x1 = (rx + rw).toInt().coerceIn(x0 + 1, decor.width)
    val y1 = (ry + rh).toInt().coerceIn(y0 + 1, decor.height)
    val src = Rect(x0, y0, x1, y1)

    // Cap the bitmap width at 960px.
    val scale = min(1.0, 960.0 / src.width())
    // PixelCopy scales the source rect into this bitmap: a 1920px-wide rect gives scale 0.5 and a
    // 960px bitmap, a 600px rect stays at scale 1.
    val bmp = Bitmap.createBitmap(
      (src.width() * scale).toInt().coerceAtLeast(1),
      (src.height() * scale).toInt().coerceAtLeast(1),
      Bitmap.Config.ARGB_8888,
    )

    // Set before the request, so the failure branch, the catch and runRecognizer must each clear
    // it.
    busy = true
    val started = System.currentTimeMillis()
    try {
      // The callback is delivered on the OCR thread, so recognition starts there.
      PixelCopy.request(
        window, src, bmp,
        { result ->
          if (result != PixelCopy.SUCCESS) {
            busy = false
            bmp.recycle()
            promise.reject("ocr_copy_failed", "PixelCopy result $result")
            return@request
          }
          // The bitmap now belongs to runRecognizer, which recycles it on every exit.
          runRecognizer(bmp, started, rows, promise)
        },
        handler,
      )
    } catch (e: Exception) {
      // A synchronous throw means no callback will come, so the flag and bitmap are released here.
      busy = false
      bmp.recycle()
      promise.reject("ocr_copy_failed", e)
    }
  }

  /**
   * Image lane: `b64` is a base64-encoded image. Resolves { lines: [{text, box, words}], ms };
   * boxes normalized to the image size.
   */
  @ReactMethod
  fun recognizeImage(b64: String, promise: Promise) {
    recognizeJpeg(b64, null, promise)
  }

  /** recognizeImage() through the caption row reader; resolves { rows: [{box, glyphs}],
   *  width, height, ms }. `rowParams` may be null. */
  @ReactMethod
  fun recognizeImageCaptions(b64: String, rowParams: ReadableMap?, promise: Promise) {
    recognizeJpeg(b64, CaptionLineOcr.RowParams.from(rowParams), promise)
  }

  /**
   * Scan lane: decodes the video at [url] from fromMs to toMs and samples the caption band
   * every stepMs (at least 40ms). Each sample's ink mask is compared with the mask of the last
   * "new" sample: "empty" below minCells inked cells, "same" when IoU >= iouSame within forceMs
   * of it, else "new" — only "new" samples are recognized (band scaled to maxWidth).
   * With edgeStride > 0 the frames between samples are masked on that stride too, and "since"
   * is the earliest run of them that matches the sample.
   * Stops after maxMs of wall time.
   * Resolves { samples: [{t,cells,iou,cx,state,since?,lines?}], decoded, recognized, ms,
   * frameMs? }.
   */
  @ReactMethod
  fun scanVideo(url: String, headers: ReadableMap?, opts: ReadableMap, promise: Promise) {
    // Request headers come from MediaProbeModule and are copied into a HashMap for setDataSource.
    val h = HashMap(MediaProbeModule.requestHeaders(reactContext, url, headers))
    // Millisecond options become microseconds, the unit of extractor and codec timestamps.
    val fromUs = (opt(opts, "fromMs", 0.0) * 1000).toLong()
    val toUs = (opt(opts, "toMs", 30_000.0) * 1000).toLong()
    // Step is at least 40ms.
    val stepUs = (opt(opts, "stepMs", 250.0) * 1000).toLong().coerceAtLeast(40_000L)
    // Defaults: band from 60% of the frame height down to the bottom, a 96x16 grid; cols, rows and
    // rim are clamped, bright and dark are compared with 0–255 luma values.
    val params = MaskParams(
      top = opt(opts, "bandTop", 0.60),
      bottom = opt(opts, "bandBottom", 1.0),
      cols = opt(opts, "cols", 96.0).toInt().coerceIn(8, 256),
      rows = opt(opts, "rows", 16.0).toInt().coerceIn(2, 64),
      bright = opt(opts, "bright", 200.0).toInt(),
      dark = opt(opts, "dark", 70.0).toInt(),
      rim = opt(opts, "rim", 3.0).toInt().coerceIn(1, 8),
      cellInk = opt(opts, "cellInk", 0.02),
    )
    val minCells = opt(opts, "minCells", 6.0).toInt()
    val iouSame = opt(opts, "iouSame", 0.6)
    // A caption that stays "same" is still re-recognized once this much media time has passed
    // since the last "new" sample.
    val forceUs = (opt(opts, "forceMs", 8_000.0) * 1000).toLong()
    val maxW = opt(opts, "maxWidth", 960.0).toInt()
    // Wall-clock budget, independent of media time.
    val wallBudgetMs = opt(opts, "maxMs", 30_000.0).toLong()

    // 0 turns off the masks between samples and the "since" field.
    val edgeStride = opt(opts, "edgeStride", 0.0).toInt().coerceIn(0, 16)

    // The whole scan runs as one task on the OCR thread.
    handler.post {
      val extractor = MediaExtractor()
      var codec: MediaCodec? = null
      try {
        val wall0 = System.currentTimeMillis()
        extractor.setDataSource(url, h)
        var trackIndex = -1
        var fmt: MediaFormat? = null
        for (i in 0 until extractor.trackCount) {
          val f = extractor.getTrackFormat(i)
          if (f.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
            trackIndex = i; fmt = f; break
          }
        }
        val videoFmt = fmt ?: throw IllegalStateException("no video track")
        extractor.selectTrack(trackIndex)
        // Seeks to the sync frame at or before fromUs; earlier frames are decoded but excluded by
        // the pts >= fromUs checks.
        extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

        // Flexible YUV: plane 0 of each output image is luma, which is all the mask reads.
        videoFmt.setInteger(
          MediaFormat.KEY_COLOR_FORMAT,
          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
        )
        // No output surface is configured, so decoded frames stay in buffers readable through
        // getOutputImage.
        val c = MediaCodec.createDecoderByType(videoFmt.getString(MediaFormat.KEY_MIME)!!)
        codec = c
        c.configure(videoFmt, null, null, 0)
        c.start()

        val rec = recognizer ?: RecognizerClients.create(RecognizerOptions.DEFAULT).also { recognizer = it }
        val info = MediaCodec.BufferInfo()
        // Each entry pairs a pts with its mask, which is null when the band is too small for the
        // grid.
        val edges = ArrayList<Pair<Long, BooleanArray?>>() // masks between samples, for since-solving
        var prevMask: BooleanArray? = null // mask of the last "new" sample
        // Pts of the last "new" sample, the base for the forceMs rule.
        var lastInkUs = 0L
        val samples = Arguments.createArray()
        val deadline = wall0 + wallBudgetMs
        // The first sample is the first frame at or after fromUs.
        var nextSampleUs = fromUs
        var decoded = 0; var recognized = 0
        // First and last output pts at or after fromUs and their count, used only for frameMs.
        var inFirstUs = -1L; var inLastUs = -1L; var inputs = 0
        var inputDone = false; var outputDone = false
        while (!outputDone) {
          if (System.currentTimeMillis() >= deadline) break
          // Feed as many samples as the decoder takes right now.
          var fed = false
          // Dequeues with timeout 0, so this never blocks.
          while (!inputDone) {
            val idx = c.dequeueInputBuffer(0)
            if (idx < 0) break
            val buf = c.getInputBuffer(idx)!!
            val size = extractor.readSampleData(buf, 0)
            val pts = extractor.sampleTime
            // End of stream is queued when the extractor runs dry or is more than 500ms past toUs;
            // output still ends at toUs.
            if (size < 0 || pts > toUs + 500_000) {
              c.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              fed = true
              inputDone = true
            } else {
              c.queueInputBuffer(idx, 0, size, pts, 0)
              extractor.advance()
              fed = true
            }
          }
          // Drain; wait a little only when nothing was fed.
          val outIdx = c.dequeueOutputBuffer(info, if (fed) 0L else 5_000L)
          // Negative indexes (try-again, format or buffer changes) are skipped, and the deadline
          // is checked again.
          if (outIdx < 0) continue
          // Counts every output buffer, including ones before fromUs and the final one.
          decoded++
          val pts = info.presentationTimeUs
          // The frame that reaches toUs or carries end of stream ends the loop and is not sampled.
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 || pts >= toUs) outputDone = true
          if (!outputDone && info.size > 0 && pts >= fromUs) { if (inFirstUs < 0) inFirstUs = pts; inputs++; inLastUs = pts }

          // Frames between samples: masks only, kept for since-solving.
          if (!outputDone && edgeStride > 0 && pts < nextSampleUs && pts >= fromUs && info.size > 0) {
            // Between-sample masks are sampled every edgeStride pixels; use closes the image.
            val em = c.getOutputImage(outIdx)?.use { inkMask(it, params, edgeStride) }
            edges.add(pts to em)
          }

          // Sample frames: mask, state and, for new captions, recognition.
          if (!outputDone && pts >= nextSampleUs && info.size > 0) {
            // Moves the next slot past this frame in whole steps: with step 250ms, next 1000ms and
            // pts 1600ms it becomes 1750ms, so missed slots are skipped rather than made up.
            while (nextSampleUs <= pts) nextSampleUs += stepUs
            // Kept open for the mask, since check and lumaBand, then closed after the block.
            val im = c.getOutputImage(outIdx)
            val mask = im?.let { inkMask(it, params) }
            if (im != null && mask != null) {
              // cx = mean horizontal position of the inked cells, 0..1
              var n = 0; var sx = 0.0
              // Cell centre as a fraction of the width, e.g. column 10 of 96 gives 10.5/96 ≈
              // 0.109.
              for (i in mask.indices) if (mask[i]) { n++; sx += (i % params.cols + 0.5) / params.cols }
              val cx = if (n > 0) sx / n else 0.5
              // 0 when there is no previous "new" mask.
              val iou = prevMask?.let { iou(mask, it) } ?: 0.0

              // E.g. 20 cells, IoU 0.7, 3s since the last new gives "same"; the same frame 9s
              // after it gives "new" with forceMs 8000.
              val state = when {
                n < minCells -> "empty"
                prevMask == null || iou < iouSame || pts - lastInkUs >= forceUs -> "new"
                else -> "same"
              }

              val sample = Arguments.createMap()
              sample.putDouble("t", pts / 1000.0)
              sample.putInt("cells", n)
              sample.putDouble("iou", iou)
              sample.putDouble("cx", cx)
              sample.putString("state", state)
              // earliest run of preceding frames whose ink matches this sample
              if (edgeStride > 0) {
                // Recomputed at edgeStride so it is comparable with the stored between-sample
                // masks.
                val em = inkMask(im, params, edgeStride)
                var since = pts
                // Walks back from the newest frame and stops at the first mismatch, so since is
                // the start of the unbroken matching run; two empty masks count as matching.
                for (j in edges.indices.reversed()) {
                  if (!sameInk(em, minCells, iouSame, edges[j].second)) break
                  since = edges[j].first
                }
                sample.putDouble("since", since / 1000.0)
              }
              // Between-sample masks only ever cover the interval since the previous sample.
              edges.clear()
              // After an empty sample, the next inked one is always "new".
              if (state == "empty") prevMask = null
              if (state == "new") {
                val bmp = lumaBand(im, params.top, params.bottom, maxW)
                if (bmp != null) {
                  // The result is returned here, so decoding waits for recognition.
                  val vt = OcrTasks.await(rec.process(OcrImage.fromBitmap(bmp)))
                  // Boxes are fractions of the downsampled band, not of the full frame.
                  sample.putArray("lines", linesOf(vt, bmp.width.toDouble(), bmp.height.toDouble()))
                  bmp.recycle()
                  recognized++
                }
                // Updated only on "new", so "same" always compares against the last recognized
                // mask.
                lastInkUs = pts
                prevMask = mask
              }
              samples.pushMap(sample)
            }
            im?.close()
          }
          // Released without rendering, as there is no surface.
          c.releaseOutputBuffer(outIdx, false)
        }
        val ms = System.currentTimeMillis() - wall0
        Log.d(
          "FrameOcr",
          "scan ${fromUs / 1000}–${toUs / 1000}ms: $decoded decoded, $recognized recognized in ${ms}ms",
        )
        val out = Arguments.createMap()
        out.putArray("samples", samples)
        out.putInt("decoded", decoded)
        out.putInt("recognized", recognized)
        out.putDouble("ms", ms.toDouble())
        if (inputs > 1) {
          // E.g. first pts 0, last 1,000,000us over 25 frames gives 1000/24 ≈ 41.7ms.
          out.putDouble("frameMs", (inLastUs - inFirstUs) / 1000.0 / (inputs - 1)) // source cadence
        }
        promise.resolve(out)
      } catch (e: Exception) {
        // The message falls back to the exception's string when it has none.
        promise.reject("ocr_video_failed", e.message ?: e.toString(), e)
      } finally {
        // Stop and release each swallow their own errors so the extractor is always released.
        codec?.let { try { it.stop() } catch (_: Exception) {} }
        codec?.let { try { it.release() } catch (_: Exception) {} }
        extractor.release()
      }
    }
  }

  /**
   * A missing or null key gives the fallback; JavaScript numbers are read as doubles.
   */
  private fun opt(map: ReadableMap, key: String, fallback: Double): Double =
    if (map.hasKey(key) && !map.isNull(key)) map.getDouble(key) else fallback

  /**
   * Grid mask of the caption band from the luma plane, sampled every `stride` pixels. A cell is
   * inked when enough of its samples are bright pixels with a dark pixel `rim` away (text outline).
   * Returns null when the band is too small for the grid.
   */
  private fun inkMask(im: Image, p: MaskParams, stride: Int = 2): BooleanArray? {
    val crop = im.cropRect
    val w = crop.width(); val h = crop.height()
    // E.g. height 1080 with top 0.60 and bottom 1.0 gives band rows 648 to 1080.
    val top = (h * p.top).toInt().coerceIn(0, h - 1)
    val bot = (h * p.bottom).toInt().coerceIn(top + 1, h)
    // Each cell needs at least 2px in both directions: 1920 wide with 96 cols gives cells 20px
    // wide.
    if (w < p.cols * 2 || bot - top < p.rows * 2) return null
    val plane = im.planes[0]
    val buf = plane.buffer
    val rs = plane.rowStride; val ps = plane.pixelStride
    val cw = w / p.cols; val ch = (bot - top) / p.rows

    // x and gy are relative to the crop's top-left corner, mapped to a buffer index through row
    // and pixel stride.
    fun y(x: Int, gy: Int) = buf.get((crop.top + gy) * rs + (crop.left + x) * ps).toInt() and 0xFF

    val mask = BooleanArray(p.cols * p.rows)
    for (cy in 0 until p.rows) for (cx in 0 until p.cols) {
      val x0 = cx * cw; val y0 = top + cy * ch
      var bright = 0; var total = 0
      var py = y0; while (py < y0 + ch) { var px = x0; while (px < x0 + cw) {
        total++
        if (y(px, py) >= p.bright) {
          // A bright pixel counts only when at least one neighbour rim pixels away in the four
          // axis directions is at or below dark; neighbours off the crop count as not dark, and
          // the one below may lie outside the band.
          val nx = px - p.rim; val px2 = px + p.rim; val ny = py - p.rim; val py2 = py + p.rim
          val isolated = (nx < 0 || y(nx, py) > p.dark) && (px2 >= w || y(px2, py) > p.dark) &&
            (ny < 0 || y(px, ny) > p.dark) && (py2 >= h || y(px, py2) > p.dark)
          if (!isolated) bright++
        }; px += stride } ; py += stride }
      // E.g. a 20x27 cell at stride 2 gives 10x14=140 samples, so cellInk 0.02 needs at least 3
      // counted pixels.
      mask[cy * p.cols + cx] = total > 0 && bright.toDouble() / total >= p.cellInk
    }
    return mask
  }

  private fun sameInk(
    a: BooleanArray?, minCells: Int, iouSame: Double, b: BooleanArray?,
  ): Boolean {
    // A null mask counts as zero cells, i.e. empty.
    val na = a?.count { it } ?: 0; val nb = b?.count { it } ?: 0
    // Both inked: compared by IoU; both empty: same; one inked and one empty: different.
    return if (na >= minCells && nb >= minCells) iou(a!!, b!!) >= iouSame
    else na < minCells && nb < minCells
  }

  private fun iou(a: BooleanArray, b: BooleanArray): Double {
    var inter = 0; var union = 0
    for (i in a.indices) {
      val ia = a[i]; val ib = b[i]
      if (ia && ib) inter++
      if (ia || ib) union++
    }
    // Two masks with no inked cells give 1.0; otherwise e.g. 30 shared over 40 inked gives 0.75.
    return if (union == 0) 1.0 else inter.toDouble() / union
  }

  /** Lines with their words; boxes normalized to w/h. */
  private fun linesOf(vt: RecognizedText, w: Double, h: Double): WritableArray {
    val lines = Arguments.createArray()
    // Walks blocks, then lines, then elements; anything without a box is skipped.
    for (block in vt.blocks) {
      for (line in block.lines) {
        val lineBox = line.boundingBox ?: continue
        val lm = Arguments.createMap()
        lm.putString("text", line.text)
        lm.putArray("box", box(lineBox, w, h))
        val words = Arguments.createArray()
        for (word in line.elements) {
          val wb = word.boundingBox ?: continue
          val wm = Arguments.createMap()
          wm.putString("text", word.text)
          wm.putArray("box", box(wb, w, h))
          words.pushMap(wm)
        }
        lm.putArray("words", words)
        lines.pushMap(lm)
      }
    }
    return lines
  }

  /**
   * Luma plane → grayscale bitmap of the band between the height fractions `top` and `bottom`,
   * downsampled by a whole step so it is at most `maxW` wide. Null when nothing is left.
   */
  private fun lumaBand(im: Image, top: Double, bottom: Double, maxW: Int): Bitmap? {
    val crop = im.cropRect
    val w = crop.width(); val h = crop.height()
    val y0 = (h * top).toInt().coerceIn(0, h - 1)
    val y1 = (h * bottom).toInt().coerceIn(y0 + 1, h)
    val plane = im.planes[0]
    val buf = plane.buffer
    val rs = plane.rowStride; val ps = plane.pixelStride
    // Rounds up so the width fits: w 1920, maxW 960 gives step 2; w 1280 also gives step 2 and a
    // 640px output.
    val step = max(1, (w + maxW - 1) / maxW)
    val wOut = w / step; val hOut = (y1 - y0) / step
    if (wOut <= 0 || hOut <= 0) return null

    val px = IntArray(wOut * hOut)
    for (oy in 0 until hOut) {
      // Rows and columns are taken every step pixels, with no averaging.
      val row = (crop.top + y0 + oy * step) * rs + crop.left * ps
      for (ox in 0 until wOut) {
        val l = buf.get(row + ox * step * ps).toInt() and 0xFF
        // Opaque gray pixel with luma in each of red, green and blue.
        px[oy * wOut + ox] = (0xFF shl 24) or (l shl 16) or (l shl 8) or l
      }
    }
    return Bitmap.createBitmap(px, wOut, hOut, Bitmap.Config.ARGB_8888)
  }

  private fun box(r: Rect, w: Double, h: Double): WritableArray {
    val b = Arguments.createArray()
    // Box as [left, top, width, height], each a fraction of w or h.
    b.pushDouble(r.left / w)
    b.pushDouble(r.top / h)
    b.pushDouble(r.width() / w)
    b.pushDouble(r.height() / h)
    return b
  }

  private fun recognizeJpeg(b64: String, rows: CaptionLineOcr.RowParams?, promise: Promise) {
    // Checked and set on the calling thread, so a request arriving before this one is decoded is
    // rejected; a failure to decode clears it again.
    if (busy) {
      promise.reject("ocr_busy", "previous frame still running")
      return
    }
    busy = true
    handler.post {
      try {
        // A bad base64 string throws and is reported as ocr_failed.
        val jpeg = Base64.decode(b64, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Any format BitmapFactory decodes is accepted.
        if (bmp == null) {
          busy = false
          promise.reject("ocr_bad_image", "not an image")
          return@post
        }
        runRecognizer(bmp, System.currentTimeMillis(), rows, promise)
      } catch (e: Exception) {
        busy = false
        promise.reject("ocr_failed", e)
      }
    }
  }

  /**
   * The caller has set busy and handed over the bitmap; every path here clears the flag and
   * recycles it.
   */
  private fun runRecognizer(
    rawBmp: Bitmap, started: Long, rows: CaptionLineOcr.RowParams?, promise: Promise,
  ) {
    // Caption lane: the row reader returns each caption row with its glyphs.
    if (rows != null) {
      try {
        val coordW = rawBmp.width.toDouble()
        val coordH = rawBmp.height.toDouble()
        val outRows = Arguments.createArray()
        // Each glyph becomes [text, x as a fraction of the width, score], and each row box is
        // normalized to the bitmap.
        for (ln in captions.read(rawBmp, rows)) {
          val glyphs = Arguments.createArray()
          for (gl in ln.glyphs) {
            val g = Arguments.createArray()
            g.pushString(gl.text)
            g.pushDouble(gl.x / coordW)
            g.pushDouble(gl.score.toDouble())
            glyphs.pushArray(g)
          }
          val row = Arguments.createMap()
          row.putArray("box", box(ln.bounds, coordW, coordH))
          row.putArray("glyphs", glyphs)
          outRows.pushMap(row)
        }
        val out = Arguments.createMap()
        out.putArray("rows", outRows)
        out.putInt("width", rawBmp.width)
        out.putInt("height", rawBmp.height)
        out.putDouble("ms", (System.currentTimeMillis() - started).toDouble())
        // Released before the answer, so a request made once it has arrived is not rejected.
        busy = false
        promise.resolve(out)
      } catch (e: Exception) {
        busy = false
        promise.reject("ocr_failed", e)
      } finally {
        rawBmp.recycle()
      }
      return
    }

    // Full recognizer: lines and words of the whole bitmap.
    val rec = recognizer ?: RecognizerClients.create(RecognizerOptions.DEFAULT).also { recognizer = it }
    val input = OcrImage.fromBitmap(rawBmp)
    val coordW = rawBmp.width.toDouble()
    val coordH = rawBmp.height.toDouble()
    val task = rec.process(input)
    // Results and failures are handled on the main thread, and the bitmap is recycled only after
    // recognition ends.
    task.addOnSuccess(OcrExecutors.MAIN_THREAD) { vt ->
      val map = Arguments.createMap()
      map.putArray("lines", linesOf(vt, coordW, coordH))
      map.putDouble("ms", (System.currentTimeMillis() - started).toDouble())
      busy = false
      rawBmp.recycle()
      promise.resolve(map)
    }
    task.addOnFailure(OcrExecutors.MAIN_THREAD) { e ->
      busy = false
      rawBmp.recycle()
      promise.reject("ocr_failed", e)
    }
  }
}
