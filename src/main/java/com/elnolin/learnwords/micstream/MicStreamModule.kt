package com.elnolin.learnwords.micstream

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * MicStream — continuous 16 kHz mono PCM capture with LOCAL (on-device) voice
 * activity detection.
 *
 * A single long-running capture loop reads fixed 20 ms frames and feeds a small
 * endpointer state machine (IDLE → SPEECH → hangover). On each confirmed speech
 * segment it emits one base64-encoded s16le PCM payload over the
 * "MicStreamSegment" event. Mute / pause gate capture without tearing down the
 * loop.
 *
 * Adaptive per-phone noise floor: absolute RMS levels are device/mic relative,
 * so instead of an absolute threshold the loop tracks a slowly adapting noise
 * floor (frozen while in speech) and gates speech on a multiple of it above a
 * small absolute floor.
 *
 * Events emitted to JS:
 *   - "MicStreamSegment": { pcm: string (base64 s16le,16 kHz mono),
 *                            samples: number, final: boolean,
 *                            emittedAt: number (js ms), silenceMs: number }
 *   - "MicStreamLevel":   { rms, floor, enter, inSpeech, paused, muted }  (debug)
 *   - "MicStreamError":   { message }
 */
class MicStreamModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = NAME

    companion object {
        const val NAME = "MicStream"
        private const val SAMPLE_RATE = 16000
        private const val FRAME_MS = 20
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000 // 320 → 640 bytes
        const val EVENT_SEGMENT = "MicStreamSegment"
        const val EVENT_LEVEL = "MicStreamLevel"
        const val EVENT_ERROR = "MicStreamError"
    }

    @Volatile private var running = false
    @Volatile private var muted = false
    @Volatile private var paused = false
    @Volatile private var config: VadConfig = VadConfig(null)
    private var thread: Thread? = null

    // RN event-emitter noops required by the NativeEventEmitter contract.
    @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {}
    @ReactMethod fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) {}

    @ReactMethod
    fun start(options: ReadableMap?, promise: Promise) {
      val granted = reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
      if (!granted) {
        promise.reject("not-allowed", "RECORD_AUDIO permission not granted")
        return
      }
      // The lock keeps two overlapping start calls from both seeing running == false and each
      // spawning a capture loop.
      synchronized(this) {
        config = VadConfig(options)
        muted = false
        paused = false
        // A second start while running only swaps in the new config and clears mute and pause; the
        // existing loop picks the config up at its next frame.
        if (running) {
          promise.resolve(null)
          return
        }
        // Waits at most 500 ms for a loop stopped by release to finish its flush and free its
        // AudioRecord before a new one opens the mic.
        thread?.takeIf { it.isAlive }?.join(500)
        running = true
        val t = Thread({ captureLoop() }, "MicStream")
        t.start()
        thread = t
      }
      promise.resolve(null)
    }

    @ReactMethod
    fun release() {
      // Only clears the flag. The loop exits after its current read, flushes any open utterance,
      // and releases the recorder on its own thread.
      running = false
    }

    @ReactMethod
    fun setMuted(value: Boolean) {
      muted = value
    }

    @ReactMethod
    fun pause() {
      // Only start clears paused again.
      paused = true
    }

    private fun captureLoop() {
      val minBuf =
          AudioRecord.getMinBufferSize(
              SAMPLE_RATE,
              AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT)
      // The buffer holds at least 8 frames (320 × 2 × 8 = 5120 bytes), so short stalls in the loop
      // don't overrun it; if getMinBufferSize returns a negative error code, maxOf still yields
      // 5120.
      val record =
          try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME_SAMPLES * 2 * 8))
          } catch (e: Exception) {
            running = false
            emitError("mic-init-failed: ${e.message}")
            return
          }
      if (record.state != AudioRecord.STATE_INITIALIZED) {
        running = false
        record.release()
        emitError("mic-init-failed")
        return
      }

      // Endpointer state.
      val preroll = ArrayDeque<ShortArray>() // rolling pre-roll while idle
      val segment = ArrayList<ShortArray>() // frames of the segment being built
      var inSpeech = false
      var voicedFrames = 0 // frames in the current segment that were voiced
      var silentFrames = 0 // consecutive silent frames since last voiced frame
      var enterStreak = 0 // consecutive voiced frames while idle
      var emittedVoiced = 0 // voiced-frame count at the last emit
      // Adaptive per-phone noise floor (see header); negative until the first frame.
      var noiseFloor = -1.0

      try {
        record.startRecording()
        val frame = ShortArray(FRAME_SAMPLES)
        var filled = 0 // shorts filled in `frame`
        var levelTick = 0
        while (running) {
          val cfg = config // snapshot — reconfigure only ever lands on a boundary
          // Assemble exactly one frame (AudioRecord may deliver short reads).
          while (filled < FRAME_SAMPLES && running) {
            val n = record.read(frame, filled, FRAME_SAMPLES - filled)
            // Negative values are AudioRecord error codes. Zero is also treated as fatal so the
            // loop can't spin without progress.
            if (n <= 0) {
              emitError("mic-read-failed: $n")
              running = false
              break
            }
            filled += n
          }
          // A stop mid-frame drops the partial frame rather than analysing a short one.
          if (!running || filled < FRAME_SAMPLES) break
          filled = 0

          // Frame RMS.
          var sumSq = 0.0
          for (s in frame) {
            val v = s.toDouble()
            sumSq += v * v
          }
          val rms = sqrt(sumSq / FRAME_SAMPLES)

          // Thresholds from the floor as it stood before this frame.
          val enter = (noiseFloor.coerceAtLeast(cfg.minFloor) * cfg.enterRatio).coerceAtLeast(cfg.minEnter)
          val exit = (noiseFloor.coerceAtLeast(cfg.minFloor) * cfg.exitRatio).coerceAtLeast(cfg.minExit)

          // Level broadcast for debug calibration (disabled when 0), emitted once
          // every levelFrames frames so it doesn't flood the JS thread.
          if (cfg.levelFrames > 0 && ++levelTick >= cfg.levelFrames) {
            levelTick = 0
            val lvl = Arguments.createMap()
            lvl.putDouble("rms", rms)
            // Reads -1 until the first frame that is neither muted nor paused seeds the floor.
            lvl.putDouble("floor", noiseFloor)
            lvl.putDouble("enter", enter)
            lvl.putBoolean("inSpeech", inSpeech)
            lvl.putBoolean("paused", paused)
            lvl.putBoolean("muted", muted)
            emit(EVENT_LEVEL, lvl)
          }

          // Checked before the floor update, so muted and paused frames never move the floor.
          if (muted) {
            // Hard-off: drop everything, discard the in-flight utterance.
            preroll.clear()
            resetSegment(segment, { inSpeech = it }, { voicedFrames = it }, { silentFrames = it }, { enterStreak = it }, { emittedVoiced = it })
            continue
          }
          if (paused) {
            // Soft-pause: close out any utterance, then discard input.
            closeSegment(voicedFrames, segment, silentFrames, cfg, { silentFrames = it }, { emittedVoiced = it }, { inSpeech = it }, { enterStreak = it }, { voicedFrames = it })
            preroll.clear()
            continue
          }

          // Adaptive per-phone noise floor: seeded from the first frame, then
          // moves 5% of the way to each frame's RMS. Frozen while in speech so
          // words don't drag it up.
          if (noiseFloor < 0) noiseFloor = rms
          else if (!inSpeech) noiseFloor += 0.05 * (rms - noiseFloor)
          noiseFloor = noiseFloor.coerceAtLeast(cfg.minFloor)

          if (!inSpeech) {
            // IDLE: hold a pre-roll, open on a confirmed voiced streak.
            preroll.addLast(frame.copyOf())
            // Default 200 ms gives 10 frames. The current frame is included, so the triggering
            // streak is already inside the pre-roll.
            while (preroll.size > cfg.prerollFrames) preroll.removeFirst()
            enterStreak = if (rms >= enter) enterStreak + 1 else 0
            if (enterStreak >= cfg.enterFrames) {
              inSpeech = true
              // The streak frames are counted as voiced because they arrive through the pre-roll.
              voicedFrames = enterStreak
              silentFrames = 0
              segment.addAll(preroll) // start from the pre-roll so onsets are intact
              preroll.clear()
            }
          } else {
            segment.add(frame.copyOf())
            // Exit uses the lower threshold, giving hysteresis so speech dipping between exit and
            // enter doesn't count as silence.
            if (rms >= exit) {
              voicedFrames++
              silentFrames = 0
            } else {
              silentFrames++
            }

            val endByHang = silentFrames >= cfg.hangFrames
            val endByLength = segment.size >= cfg.maxFrames
            // Defaults: 14 silent frames (280 ms) or 125 frames (2.5 s) close a segment. The eager
            // check needs silentFrames to equal eagerFrames exactly, so it fires once per pause.
            // It also needs new voiced frames since the last emit. The segment isn't cleared, so
            // the final payload repeats the partial's audio.
            if (endByHang || endByLength) {
              closeSegment(voicedFrames, segment, silentFrames, cfg, { silentFrames = it }, { emittedVoiced = it }, { inSpeech = it }, { enterStreak = it }, { voicedFrames = it })
            } else if (silentFrames == cfg.eagerFrames && voicedFrames > emittedVoiced) {
              // Eager partial: emit a non-final segment after a brief pause.
              emitSegment(voicedFrames, segment, silentFrames, cfg, isFinal = false) { emittedVoiced = it }
            }
          }
        }
        // Flush any in-flight utterance on stop.
        closeSegment(voicedFrames, segment, silentFrames, config, { silentFrames = it }, { emittedVoiced = it }, { inSpeech = it }, { enterStreak = it }, { voicedFrames = it })
      } catch (e: Exception) {
        emitError("mic-capture-failed: ${e.message}")
      } finally {
        // Reset on every exit path, including init and read failures, so a later start can spawn a
        // new loop.
        running = false
        try { record.stop() } catch (_: Exception) { }
        record.release()
      }
    }

    // Emit the FINAL segment (full audio incl. trailing hangover) if it carries
    // real speech, then reset the endpointer to IDLE.
    private fun closeSegment(
        voicedFrames: Int,
        segment: ArrayList<ShortArray>,
        silentFrames: Int,
        cfg: VadConfig,
        setSilentFrames: (Int) -> Unit,
        setEmittedVoiced: (Int) -> Unit,
        setInSpeech: (Boolean) -> Unit,
        setEnterStreak: (Int) -> Unit,
        setVoicedFrames: (Int) -> Unit) {
      // A segment below minVoicedFrames emits nothing but is still reset.
      emitSegment(voicedFrames, segment, silentFrames, cfg, isFinal = true, setEmittedVoiced = setEmittedVoiced)
      resetSegment(segment, setInSpeech, setVoicedFrames, setSilentFrames, setEnterStreak, setEmittedVoiced)
    }

    // Emit the current segment as one base64 PCM event, trimming the bulk of the
    // trailing silence but keeping a short tail (never cut a word off).
    private fun emitSegment(
        voicedFrames: Int,
        segment: ArrayList<ShortArray>,
        silentFrames: Int,
        cfg: VadConfig,
        isFinal: Boolean,
        setEmittedVoiced: (Int) -> Unit) {
      // Not worth a turn unless enough of it was voiced (drops coughs/pops).
      if (voicedFrames < cfg.minVoicedFrames || segment.isEmpty()) return

      // Example: silentFrames 14, tailFrames 8 trims 6 frames; a 40-frame segment keeps 34 frames
      // = 10880 samples = 21760 bytes. An eager partial (5 silent frames) trims nothing.
      val keepSilent = (silentFrames - cfg.tailFrames).coerceAtLeast(0)
      val keepFrames = (segment.size - keepSilent).coerceAtLeast(1)
      val keptSamples = keepFrames * FRAME_SAMPLES
      val bytes = ByteArray(keptSamples * 2)
      var o = 0
      for (i in 0 until keepFrames) {
        for (s in segment[i]) {
          bytes[o++] = (s.toInt() and 0xFF).toByte() // little-endian: low byte first
          bytes[o++] = ((s.toInt() shr 8) and 0xFF).toByte()
        }
      }
      val pcm = Base64.encodeToString(bytes, Base64.NO_WRAP)

      val payload = Arguments.createMap()
      payload.putString("pcm", pcm)
      payload.putInt("samples", keptSamples)
      payload.putBoolean("final", isFinal)
      // Wall-clock emit stamp + the trailing silence measured.
      payload.putDouble("emittedAt", System.currentTimeMillis().toDouble())
      // Reports the full measured silence, not the trimmed tail: 14 frames gives 280.
      payload.putInt("silenceMs", silentFrames * FRAME_MS)
      emit(EVENT_SEGMENT, payload)
      // Marks how much voiced audio has been sent, so an eager partial isn't repeated without new
      // speech.
      setEmittedVoiced(voicedFrames)
    }

    private fun resetSegment(
        segment: ArrayList<ShortArray>,
        setInSpeech: (Boolean) -> Unit,
        setVoicedFrames: (Int) -> Unit,
        setSilentFrames: (Int) -> Unit,
        setEnterStreak: (Int) -> Unit,
        setEmittedVoiced: (Int) -> Unit) {
      segment.clear()
      setInSpeech(false)
      setVoicedFrames(0)
      setSilentFrames(0)
      setEnterStreak(0)
      setEmittedVoiced(0)
    }

    /**
     * Called from the capture thread as well as the module's own methods.
     */
    private fun emit(eventName: String, params: Any) {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(eventName, params)
    }

    private fun emitError(message: String) {
      val payload = Arguments.createMap()
      payload.putString("message", message)
      emit(EVENT_ERROR, payload)
    }

    // Endpointer tunables with sensible defaults. JS-supplied ms values are
    // converted to whole 20 ms frames once at start; reconfigure (2nd start)
    // lands at the next frame boundary.
    private class VadConfig(options: ReadableMap?) {
      val minFloor = num(options, "minFloor", 30.0)
      val minEnter = num(options, "minEnter", 300.0)
      val minExit = num(options, "minExit", 180.0)
      val prerollFrames = frames(options, "prerollMs", 200) //         before-speech bank
      val eagerFrames = frames(options, "eagerHangMs", 100) //        pause ≥ this emits an eager partial
      val hangFrames = frames(options, "hangMs", 280)              // silence ending a segment (final)
      val tailFrames = frames(options, "tailMs", 160)              // trailing silence kept per segment
      val minVoicedFrames = frames(options, "minVoicedMs", 160)    // min voiced speech to emit a segment
      val maxFrames = frames(options, "maxSegmentMs", 2500)        // force-close a runaway monologue
      /**
       * Integer division floors: 50 ms gives 2 frames. Anything under 20 ms is raised to 1.
       */
      val enterFrames = (ms(options, "enterConsecutiveMs", 40) / FRAME_MS).coerceAtLeast(1)
      /**
       * Not raised to 1, so values under 20 ms (or negative) disable level events.
       */
      val levelFrames = ms(options, "debugLevelMs", 0) / FRAME_MS  // 0 = off; debug level cadence
      // Noise-floor → trigger-threshold multiples (defaults: enter ≈ +10.9 dB,
      // exit ≈ +6 dB, tracking the adaptive floor).
      val enterRatio = num(options, "enterRatio", 3.5)
      val exitRatio = num(options, "exitRatio", 2.0)

      /**
       * Example: 30 ms gives 1 frame, 10 ms is raised to 1.
       */
      private fun frames(opts: ReadableMap?, key: String, defMs: Int): Int =
          (ms(opts, key, defMs) / FRAME_MS).coerceAtLeast(1)

      private fun ms(opts: ReadableMap?, key: String, def: Int): Int =
          if (opts != null && opts.hasKey(key)) opts.getDouble(key).roundToInt() else def

      /**
       * Values are used unclamped, so a ratio below 1 places a threshold under the floor.
       */
      private fun num(opts: ReadableMap?, key: String, def: Double): Double =
          if (opts != null && opts.hasKey(key)) opts.getDouble(key) else def
    }
}
