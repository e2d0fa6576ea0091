/*
 * Holds transient audio focus and, after losing it, asks for it again after a short delay. start
 * and stop post their work to a main-looper handler, so beginHold, stopHold and the retakes run
 * there and share the holding, retakes, audioManager and request fields without locking. beginHold
 * resets the count and requests focus; each loss schedules retakeFocus, and stopHold cancels any
 * pending retake before abandoning focus.
 */
package com.elnolin.learnwords.focusguard

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/** Holds audio focus and takes it back, a bounded number of times, after losing it. */
public object PopupAudioHold {

  /**
   * A loss inside this wait restarts it, so a burst of losses leads to one retake.
   */
  private const val RETAKE_DELAY_MS = 400L
  private const val MAX_RETAKES = 30

  private val handler = Handler(Looper.getMainLooper())

  private var holding = false
  private var audioManager: AudioManager? = null
  private var request: AudioFocusRequest? = null
  /**
   * Reset only in beginHold, so each hold allows 30 retakes; after the 30th, a further loss
   * schedules nothing.
   */
  private var retakes = 0

  /**
   * One shared Runnable lets removeCallbacks cancel the retake that is already queued.
   */
  private val retake = Runnable { retakeFocus() }

  private val listener =
      AudioManager.OnAudioFocusChangeListener { change -> onFocusChange(change) }

  public fun start(context: Context) {
    handler.post { beginHold(context) }
  }

  public fun stop() {
    handler.post { stopHold() }
  }

  private fun beginHold(context: Context) {
    // A second start during a hold is ignored and keeps the current retake count.
    if (holding) return
    audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    holding = true
    retakes = 0
    acquire()
  }

  private fun acquire() {
    val am = audioManager ?: return
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Built once and reused on retakes, so stopHold abandons the same request that was
        // granted.
        val req =
            request
                ?: run {
                      AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                          .setAudioAttributes(
                              AudioAttributes.Builder()
                                  .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                  .build(),
                          )
                          .setOnAudioFocusChangeListener(listener, handler)
                          .build()
                    }
                    .also { request = it }
        am.requestAudioFocus(req)
      } else {
        // Deprecated pre-O API.
        @Suppress("DEPRECATION")
        am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      }
    } catch (e: Exception) {
      // Best-effort: a rejected/absent focus request is harmless, never crash the guard.
    }
  }

  private fun retakeFocus() {
    if (!holding) return
    retakes++
    acquire()
  }

  private fun stopHold() {
    if (!holding) return
    holding = false
    // A queued retake is cancelled here, and retakeFocus also checks holding.
    handler.removeCallbacks(retake)
    val am = audioManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      request?.let { am.abandonAudioFocusRequest(it) }
      request = null
    } else {
      @Suppress("DEPRECATION") am.abandonAudioFocus(listener)
    }
  }

  private fun onFocusChange(change: Int) {
    if (!holding) return
    // Gain and any other change values fall through and do nothing.
    when (change) {
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
      AudioManager.AUDIOFOCUS_LOSS -> {
        // Re-take after a short delay, debounced, at most MAX_RETAKES times per hold.
        handler.removeCallbacks(retake)
        if (retakes < MAX_RETAKES) handler.postDelayed(retake, RETAKE_DELAY_MS)
      }
    }
  }
}
