/*
 * Exposes three React Native methods that each open a media URL with MediaExtractor on one shared
 * single-thread executor and settle the JS promise from that worker thread. decodeAudio runs
 * decode, which seeks to the window and drives a MediaCodec decoder. It mixes output to mono
 * floats via appendMono into a FloatArrayBuilder, trims to the window and resamples with
 * resampleTo16k into base64 s16le. extractAac copies AAC samples unchanged behind hand-built ADTS
 * headers, and cutClip stream-copies the video track and the chosen audio track into a WebM or MP4
 * file. All three build headers with requestHeaders and pick audio with playedAudioTrack; decode
 * and extractAac report the track list through putAudio.
 */
package com.elnolin.learnwords.webframes

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebSettings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import unnamed.Errors

/**
 * Demuxes a media URL with Android's own MediaExtractor to decode or extract
 * the audio of a time window, or to stream-copy a short clip into a local file.
 */
class MediaProbeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  // Single worker thread: requests run one at a time.
  private val pool: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName(): String = NAME

  /**
   * shutdownNow interrupts the running job and drops queued jobs without running them, so the
   * promises of dropped jobs are never settled.
   */
  override fun invalidate() {
    pool.shutdownNow()
    super.invalidate()
  }

  /**
   * index is the extractor track number of the chosen track and format is its MediaFormat; all
   * pairs every audio track with its track number, in track order.
   */
  data class AudioChoice(
    val index: Int,
    val format: MediaFormat,
    val all: List<Pair<Int, MediaFormat>>,
  )

  /**
   * The audio track to use: the one flagged as default, else the first audio
   * track. Also returns all audio tracks.
   */
  private fun playedAudioTrack(ex: MediaExtractor): AudioChoice? {
    /**
     * Reads each track's format once; a track counts as audio only when its MIME begins with
     * "audio/", so tracks with no MIME are left out.
     */
    val all = (0 until ex.trackCount).map { i -> i to ex.getTrackFormat(i) }
    val audio = all.filter { (_, f) -> f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
    /**
     * With no audio track this returns null, and each caller's !! then throws into its own
     * rejection path.
     */
    if (audio.isEmpty()) {
      Errors.fail("no audio track")
      return null
    }
    /**
     * KEY_IS_DEFAULT may be absent, so it is checked before getInteger; with track 1 unflagged and
     * track 2 flagged 1, track 2 is picked, and with no flags track 1 is.
     */
    val pick = audio.firstOrNull { (_, f) ->
      f.containsKey(MediaFormat.KEY_IS_DEFAULT) &&
        f.getInteger(MediaFormat.KEY_IS_DEFAULT) == 1
    } ?: audio.first()
    return AudioChoice(pick.first, pick.second, audio)
  }

  /**
   * lang values come from KEY_LANGUAGE and are null when the format carries no language; default
   * uses the same flag test as playedAudioTrack.
   */
  private fun putAudio(result: WritableMap, choice: AudioChoice) {
    result.putString("audioLang", choice.format.getString(MediaFormat.KEY_LANGUAGE))
    result.putInt("audioTrack", choice.index)
    val tracks = Arguments.createArray()
    for ((index, format) in choice.all) {
      tracks.pushMap(Arguments.createMap().apply {
        putInt("index", index)
        putString("lang", format.getString(MediaFormat.KEY_LANGUAGE))
        putBoolean(
          "default",
          format.containsKey(MediaFormat.KEY_IS_DEFAULT) &&
            format.getInteger(MediaFormat.KEY_IS_DEFAULT) == 1,
        )
      })
    }
    result.putArray("audioTracks", tracks)
  }

  /**
   * Demux → decode just the cue's audio → mono 16 kHz s16le.
   * Seeks to the window start and reads forward until past its end.
   */
  @Throws(IOException::class)
  private fun decode(
    url: String,
    headers: Map<String, String>,
    startMs: Long,
    durMs: Long,
  ): WritableMap {
    val ex = MediaExtractor()
    var codec: MediaCodec? = null
    val tOpen = System.currentTimeMillis()
    var readBytes = 0L
    var decodeMs = 0L
    try {
      ex.setDataSource(url, headers)
      val tOpened = System.currentTimeMillis()
      val choice = playedAudioTrack(ex)
      val track = choice!!.index
      val format = choice.format
      ex.selectTrack(track)
      // Window in microseconds: startMs 5000 and durMs 2000 give fromUs 5_000_000 and toUs
      // 7_000_000.
      val fromUs = startMs * 1000
      val toUs = (startMs + durMs) * 1000
      // The seek lands on the sync sample at or before fromUs, so decoding can start early; the
      // trim after the loop removes that lead-in.
      ex.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

      val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
      codec = c
      c.configure(format, null, null, 0)
      c.start()
      // These start from the container format but are replaced when the decoder reports its output
      // format; floatPcm stays false (16-bit PCM) unless that report says float.
      var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      var floatPcm = false

      // Sized for the requested duration plus one second of slack.
      val out = FloatArrayBuilder((rate * (durMs.toDouble() / 1000.0 + 1)).toInt())

      val info = MediaCodec.BufferInfo()
      // A 30 s wall-clock limit on the whole loop; if it expires before any in-window buffer was
      // kept, the startUs check below throws.
      val deadline = System.currentTimeMillis() + 30_000
      var startUs = -1L
      var inputDone = false
      var outputDone = false

      while (!outputDone && System.currentTimeMillis() < deadline) {
        // Feed every free input buffer; if anything was fed, poll output without waiting.
        var fed = false
        while (!inputDone) {
          val ii = c.dequeueInputBuffer(0)
          if (ii < 0) break
          val buf = c.getInputBuffer(ii)!!
          val tIn = System.currentTimeMillis()
          val size = ex.readSampleData(buf, 0)
          val pts = ex.sampleTime
          if (size > 0) readBytes += size
          decodeMs += System.currentTimeMillis() - tIn
          // Input ends at stream end or once a sample starts more than 200 ms past toUs; the empty
          // END_OF_STREAM buffer lets the decoder flush what it still holds.
          if (size < 0 || pts > toUs + 200_000) {
            c.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
          } else {
            c.queueInputBuffer(ii, 0, size, pts, 0)
            ex.advance()
          }
          fed = true
        }
        // Waits up to 2 ms for output only when nothing was fed, so the loop neither spins idle
        // nor holds up input.
        val oi = c.dequeueOutputBuffer(info, if (fed) 0 else 2000)
        when (oi) {
          MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val f = c.outputFormat
            rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            floatPcm = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
              f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
          }
          else -> if (oi >= 0) {
            val buf = c.getOutputBuffer(oi)!!
            buf.position(info.offset)
            buf.limit(info.offset + info.size)
            // Buffers ending before the window are dropped, with 100 ms slack; startUs is the
            // timestamp of the first kept buffer and anchors every later sample position.
            if (info.size > 0 && info.presentationTimeUs + 100_000 >= fromUs) {
              if (startUs < 0) startUs = info.presentationTimeUs
              appendMono(buf.order(ByteOrder.LITTLE_ENDIAN), channels, floatPcm, out)
            }
            c.releaseOutputBuffer(oi, false)
            // out.size counts mono frames, so at 48000 Hz with startUs 4_900_000, 105_600 frames
            // reach 4_900_000 + 2_200_000 = 7_100_000 > toUs and end the loop.
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 ||
              (startUs >= 0 && startUs + out.size * 1_000_000L / rate > toUs)
            ) {
              outputDone = true
            }
          }
        }
      }
      // Reached when the stream ended or the deadline passed before any buffer inside the window
      // was kept.
      if (startUs < 0) throw IllegalStateException("no audio decoded")

      val kb = readBytes / 1024
      val totalMs = System.currentTimeMillis() - tOpen
      Log.d("MediaProbe", "decode ${startMs}ms+${durMs}: open ${tOpened - tOpen}ms, read ${kb}KB audio in ${decodeMs}ms, total ${totalMs}ms")

      // Skip the decoded audio before the requested start (decoding began at the preceding sync sample).
      val from = ((fromUs - startUs).coerceAtLeast(0) * rate / 1_000_000).toInt()
        .coerceAtMost(out.size)
      // With startUs 4_900_000, fromUs 5_000_000 and rate 48000, from is 4800; durMs 2000 gives
      // count 96000, so frames 4800 to 100800 are kept, clipped to what was decoded.
      val count = (rate.toLong() * durMs / 1000).toInt()
      val src = out.slice(from, minOf(out.size, count + from))
      val result = Arguments.createMap().apply {
        // Reports the time of the first kept frame, startUs plus the skipped frames (4900 + 100 =
        // 5000 ms here); sampleRate is always TARGET_RATE because pcm is resampled.
        putDouble("startMs", startUs / 1000.0 + (1000.0 * from / rate))
        putInt("sampleRate", TARGET_RATE)
        putString("pcm", Base64.encodeToString(resampleTo16k(src, rate), Base64.NO_WRAP))
      }
      putAudio(result, choice)
      return result
    } finally {
      // stop and release are guarded separately so a failure in one still lets the other and
      // ex.release run; codec stays null if the failure came before decoder creation.
      codec?.let { try { it.stop() } catch (ignored: Exception) {} }
      codec?.let { try { it.release() } catch (ignored: Exception) {} }
      ex.release()
    }
  }

  /** Mix PCM frames down to mono floats and append to the accumulator. */
  private fun appendMono(buf: ByteBuffer, channels: Int, floatPcm: Boolean, out: FloatArrayBuilder) {
    // Samples are interleaved per frame and each frame's channels are averaged; remaining() /
    // channels drops any incomplete trailing frame.
    if (floatPcm) {
      // The view covers only position..limit and uses the little-endian order the caller set.
      val samples = buf.asFloatBuffer()
      repeat(samples.remaining() / channels) { frame ->
        var sum = 0f
        repeat(channels) { ch -> sum += samples.get(frame * channels + ch) }
        out.add(sum / channels)
      }
    } else {
      val samples = buf.asShortBuffer()
      repeat(samples.remaining() / channels) { frame ->
        var sum = 0
        repeat(channels) { ch -> sum += samples.get(frame * channels + ch) }
        // 16-bit values are scaled into -1..1: stereo 16384 and 0 give 16384 / 65536 = 0.25.
        out.add(sum / (channels * 32768f))
      }
    }
  }

  /**
   * Resample to 16 kHz by averaging the input samples covered by each output
   * sample, and write the result as s16le.
   */
  private fun resampleTo16k(src: FloatArray, rate: Int): ByteArray {
    // step is input samples per output sample: at 48000 Hz it is 3, so output i averages src[3i,
    // 3i+3); at 44100 Hz it is 2.75625 and windows alternate between 2 and 3 samples.
    val step = rate.toDouble() / TARGET_RATE
    val outLen = (src.size / step).toInt()
    val out = ByteBuffer.allocate(outLen * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until outLen) {
      val from = (i * step).toInt()
      // Below 16 kHz step is under 1 and maxOf(from + 1) makes outputs repeat the nearest input,
      // e.g. at 8000 Hz each input appears twice.
      val to = maxOf(from + 1, ((i + 1) * step).toInt()).coerceAtMost(src.size)
      var sum = 0f
      for (j in from until to) sum += src[j]
      // Clamped before scaling by 32767, so full scale maps to ±32767 without wrapping.
      val v = (sum / (to - from)).coerceIn(-1f, 1f)
      out.putShort((v * Short.MAX_VALUE).toInt().toShort())
    }
    return out.array()
  }

  /**
   * Growable float store: starts with at least 1024 slots and doubles when full, so add is
   * amortised constant time.
   */
  class FloatArrayBuilder(initial: Int) {
    private var data = FloatArray(maxOf(1024, initial))
    var size = 0; private set
    fun add(v: Float) {
      if (size == data.size) data = data.copyOf(data.size * 2)
      data[size++] = v
    }
    /**
     * Copies data[from, to) and returns an empty array when to is not above from.
     */
    fun slice(from: Int, to: Int): FloatArray = data.copyOfRange(from, maxOf(from, to))
  }

  /**
   * Stream-copy the video track and the played audio track of
   * [startMs, startMs + durMs] into one local file via MediaMuxer
   * (WebM for VP8/VP9 video, MP4 otherwise).
   */
  @ReactMethod
  fun cutClip(
    url: String,
    headers: ReadableMap?,
    startMs: Double,
    durMs: Double,
    outPath: String,
    promise: Promise,
  ) {
    pool.execute {
      val extractor = MediaExtractor()
      val dest = File(outPath.removePrefix("file://"))
      var mux: MediaMuxer? = null
      try {
        val tOpen = System.currentTimeMillis()
        extractor.setDataSource(url, requestHeaders(reactContext, url, headers))
        var videoSrc = -1
        // The sample buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE any track
        // declares; 64 KiB of headroom is added when allocating.
        var maxInputSize = 1 shl 20
        for (i in 0 until extractor.trackCount) {
          val f = extractor.getTrackFormat(i)
          val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
          // The first video track found is the one used.
          if (videoSrc < 0 && mime.startsWith("video/")) videoSrc = i
          if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            maxInputSize = maxOf(maxInputSize, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
          }
        }
        val audioSrc = playedAudioTrack(extractor)!!.index
        check(videoSrc >= 0) { "needs a video track" }
        val mime = extractor.getTrackFormat(videoSrc).getString(MediaFormat.KEY_MIME)
        // VP8 and VP9 go into WebM; every other video MIME goes into MP4, with track formats
        // copied straight from the source.
        val format = if (mime == MediaFormat.MIMETYPE_VIDEO_VP8 || mime == MediaFormat.MIMETYPE_VIDEO_VP9) {
          MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
        } else {
          MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        }
        dest.parentFile?.mkdirs()
        val muxerOut = MediaMuxer(dest.path, format)
        mux = muxerOut
        // addTrack is only allowed before start(), so both tracks are added before any seeking.
        val videoDst = muxerOut.addTrack(extractor.getTrackFormat(videoSrc))
        val audioDst = muxerOut.addTrack(extractor.getTrackFormat(audioSrc))

        // Seek the video to the sync sample at or before the start, then keep both
        // video and audio from that point through the window end. timeOffsetUs (the
        // first video sample time) rebases every written sample so the clip starts at 0.
        val sessionEndUs = ((startMs + durMs) * 1000.0).toLong()
        // Only video is selected for the first seek, so timeOffsetUs is a video sync time; the
        // second seek applies to both selected tracks, and video lands back on that same sample.
        extractor.selectTrack(videoSrc)
        extractor.seekTo((startMs * 1000.0).toLong(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val timeOffsetUs = extractor.sampleTime
        // sampleTime is -1 when nothing remains after the seek.
        check(timeOffsetUs >= 0) { "nothing at ${startMs.toLong()}ms" }
        extractor.selectTrack(audioSrc)
        extractor.seekTo(timeOffsetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        muxerOut.start()

        val buffer = ByteBuffer.allocateDirect(maxInputSize + (1 shl 16))
        val sampleInfo = MediaCodec.BufferInfo()
        var bytes = 0L
        var videoEndUs = timeOffsetUs
        // Tracks that have passed the window end.
        val ended = HashSet<Int>()
        // Samples arrive interleaved in extractor order; a sample past sessionEndUs marks its
        // track ended, and samples before timeOffsetUs (audio from its earlier sync point) are
        // skipped. The loop stops once both tracks ended, the stream runs out or advance fails.
        while (ended.size < 2) {
          val track = extractor.sampleTrackIndex
          if (track < 0) break
          val pts = extractor.sampleTime
          if (pts > sessionEndUs) {
            ended.add(track)
          } else if (pts >= timeOffsetUs && !ended.contains(track)) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size > 0) {
              // Timestamps are rebased: a sample at 12_300_000 with timeOffsetUs 12_000_000 is
              // written at 300_000; extractor sync flags become muxer key-frame flags.
              sampleInfo.set(
                0, size, pts - timeOffsetUs,
                if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                  MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                  0
                },
              )
              muxerOut.writeSampleData(
                if (track == videoSrc) videoDst else audioDst, buffer, sampleInfo
              )
              bytes += size
              // videoEndUs takes the latest pts written on either track, so durMs below spans to
              // the start of the last written sample.
              if (pts > videoEndUs) videoEndUs = pts
            }
          }
          if (!extractor.advance()) break
        }
        // stop() finalises the container, so the dest.length() read for the result is the finished
        // file size.
        muxerOut.stop()
        Log.d("MediaProbe", "clip ${startMs.toLong()}ms+${durMs.toLong()}: ${bytes / 1024}KB in ${System.currentTimeMillis() - tOpen}ms")
        val result = Arguments.createMap().apply {
          putDouble("startMs", timeOffsetUs / 1000.0)
          putDouble("durMs", (videoEndUs - timeOffsetUs) / 1000.0)
          putDouble("bytes", dest.length().toDouble())
        }
        promise.resolve(result)
      } catch (e: Exception) {
        // On any failure the partial file is deleted before rejecting.
        try { dest.delete() } catch (ignored: Exception) {}
        promise.reject("media_clip_failed", e.message ?: e.toString(), e)
      } finally {
        mux?.let { try { it.release() } catch (ignored: Exception) {} }
        extractor.release()
      }
    }
  }

  /** Demux + decode just the requested cue's audio — see decode(). */
  @ReactMethod
  fun decodeAudio(
    url: String,
    headers: ReadableMap?,
    startMs: Double,
    durMs: Double,
    promise: Promise,
  ) {
    pool.execute {
      try {
        // startMs and durMs are truncated to whole milliseconds; any exception from decode becomes
        // a media_decode_failed rejection.
        promise.resolve(decode(url, requestHeaders(reactContext, url, headers), startMs.toLong(), durMs.toLong()))
      } catch (e: Exception) {
        promise.reject("media_decode_failed", e.message ?: e.toString(), e)
      }
    }
  }

  /**
   * Copy the requested cue's AAC samples, without decoding, into an ADTS
   * stream returned as base64.
   */
  @ReactMethod
  fun extractAac(
    url: String,
    headers: ReadableMap?,
    startMs: Double,
    durMs: Double,
    promise: Promise,
  ) {
    pool.execute {
      val ex = MediaExtractor()
      try {
        val t0 = System.currentTimeMillis()
        ex.setDataSource(url, requestHeaders(reactContext, url, headers))
        val choice = playedAudioTrack(ex)
        val track = choice!!.index
        val fmt = choice.format
        // csd-0 holds the AudioSpecificConfig, and the header fields below need at least its first
        // two bytes.
        val csd = fmt.getByteBuffer("csd-0")
        if (fmt.getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_AUDIO_AAC
          || csd == null || csd.remaining() < 2
        ) {
          promise.reject("not_aac", "audio is not AAC")
          // Only the rejection runs; the finally block still releases the extractor.
          return@execute
        }
        val b0 = csd.get(0).toInt() and 0xFF
        val b1 = csd.get(1).toInt() and 0xFF
        // The AudioSpecificConfig gives a 5-bit object type, then a 4-bit frequency index and a
        // 4-bit channel config. HE-AAC (5) and HE-AAC v2 (29) then give a 4-bit extension
        // frequency index and the core's object type, which ADTS carries with SBR implicit. The
        // ADTS profile field holds only object type minus 1 in 2 bits, hence the clamp to 1..4.
        val aot = b0 shr 3
        val obj = (if (aot == 5 || aot == 29) (csd.get(2).toInt() and 0xFF) shr 2 and 0x1F else aot)
          .coerceIn(1, 4)        // adts_object_type
        // Example: csd bytes 0x12 0x10 give aot 2, freqIdx (2 shl 1) or 0 = 4 and chanCfg 2.
        val freqIdx = ((b0 and 7) shl 1) or (b1 shr 7)
        val chanCfg = (b1 shr 3) and 0xF
        ex.selectTrack(track)
        val fromUs = startMs.toLong() * 1000
        // fromUs truncates startMs before scaling, while toUs truncates the sum startMs + durMs.
        val toUs = (startMs + durMs).toLong() * 1000
        ex.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val out = ByteArrayOutputStream(1 shl 19)
        val buf = ByteBuffer.allocate(64 * 1024)
        var firstUs = -1L
        while (true) {
          buf.clear()
          val size = ex.readSampleData(buf, 0)
          val pts = ex.sampleTime
          // Stops at stream end or at the first sample starting after toUs.
          if (size < 0 || pts > toUs) break
          if (pts + 30_000 >= fromUs) { // also keeps a frame starting up to 30 ms before the start
            if (firstUs < 0) firstUs = pts
            // The ADTS frame length counts the 7-byte header plus the payload.
            val frame = size + 7 // always CRC-less
            // Header: sync word and protection_absent in 0xFF 0xF1; then profile, frequency index
            // and channel config across two bytes, a 13-bit frame length over three bytes, buffer
            // fullness 0x7FF and one raw block. A 300-byte frame gives length bytes 0x25 and 0x9F.
            out.write(0xFF)
            out.write(0xF1)
            out.write(((obj - 1) shl 6) or (freqIdx shl 2) or (chanCfg shr 2))
            out.write(((chanCfg and 3) shl 6) or ((frame shr 11) and 3))
            out.write((frame shr 3) and 0xFF)
            out.write(((frame and 7) shl 5) or 0x1F)
            out.write(0xFC)
            out.write(buf.array(), 0, size)
          }
          ex.advance()
        }
        if (firstUs < 0) throw IllegalStateException("no audio in range")
        val bytes = out.size()
        Log.d("MediaProbe", "aac ${startMs.toLong()}ms+${durMs.toLong()}: ${bytes / 1024}KB in ${System.currentTimeMillis() - t0}ms")
        val result = Arguments.createMap().apply {
          // The time of the first kept frame, which can be up to 30 ms before the requested start.
          putDouble("startMs", firstUs / 1000.0)
          putString("adts", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
          putAudio(this, choice)
        }
        promise.resolve(result)
      } catch (e: Exception) {
        promise.reject("media_extract_failed", e.message ?: e.toString(), e)
      } finally {
        ex.release()
      }
    }
  }

  companion object {
    const val NAME = "MediaProbe"
    private const val TARGET_RATE = 16000

    /**
     * Request headers for MediaExtractor: the WebView's User-Agent and its
     * cookies for the URL, plus any extra string headers passed in.
     */
    fun requestHeaders(
      ctx: ReactApplicationContext,
      url: String,
      extra: ReadableMap?,
    ): Map<String, String> {
      // Each lookup is guarded on its own, so a failure only leaves that header out.
      val headers = HashMap<String, String>()
      try {
        headers["User-Agent"] = WebSettings.getDefaultUserAgent(ctx)
      } catch (ignored: Exception) {
      }
      try {
        CookieManager.getInstance().getCookie(url)?.let { headers["Cookie"] = it }
      } catch (ignored: Exception) {
      }
      // Extra entries are added last and replace User-Agent or Cookie under the same key; keys are
      // case-sensitive, so "cookie" adds a second entry beside "Cookie".
      if (extra != null) {
        val it = extra.keySetIterator()
        while (it.hasNextKey()) {
          val key = it.nextKey()
          extra.getString(key)?.let { value -> headers[key] = value }
        }
      }
      return headers
    }
  }
}
