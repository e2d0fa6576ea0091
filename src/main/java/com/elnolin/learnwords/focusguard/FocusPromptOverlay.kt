package com.elnolin.learnwords.focusguard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.lang.ref.WeakReference

/**
 * State of the focus prompt and its window (FocusPromptActivity), shared by the module, the service
 * and both activities. All calls come on the main thread. While the prompt is up, the popup holds
 * audio focus with [PopupAudioHold].
 */
object FocusPromptOverlay {
  private var active = false
  private var appLabel = ""
  private var autoClosed = false

  // Weak, so a finished prompt Activity is not kept alive here.
  private var activity: WeakReference<Activity>? = null

  /** Starts the prompt Activity in a new task; its onCreate reads the label from the "app" query. */
  fun show(context: Context, label: String) {
    val uri =
        Uri.Builder()
            .scheme("focusguard")
            .authority("prompt")
            .appendQueryParameter("app", label)
            .build()
    val intent =
        Intent(context, FocusPromptActivity::class.java)
            .setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
    PopupAudioHold.start(context)
  }

  /** True from the prompt Activity's creation until the prompt goes. */
  fun isActive(): Boolean = active

  /** The label of the app the prompt is about; empty when there is no prompt. */
  fun getAppLabel(): String = appLabel

  /** True while a prompt Activity is bound and still on screen (neither finishing nor destroyed). */
  fun isWindowActive(): Boolean {
    val a = activity?.get() ?: return false
    return !a.isFinishing && !a.isDestroyed
  }

  fun markActive(label: String) {
    active = true
    appLabel = label
  }

  fun markInactive() {
    active = false
    appLabel = ""
    PopupAudioHold.stop()
  }

  fun bindActivity(activity: Activity) {
    this.activity = WeakReference(activity)
  }

  /** Unbinds only the Activity that is bound, so a stale one cannot unbind a newer prompt. */
  fun unbindActivity(activity: Activity) {
    if (this.activity?.get() === activity) this.activity = null
  }

  /** The user closed the prompt: it goes, and nothing counts as auto-closed. */
  fun dismiss() {
    close()
    autoClosed = false
  }

  /** The service saw the user leave the prompted app: the prompt Activity finishes. */
  fun hideForAppSwitch() {
    close()
  }

  /** This app itself resumed: the prompt goes without counting as auto-closed. */
  fun hideForOwnApp() {
    close()
    autoClosed = false
  }

  /** The prompt Activity was stopped without being finished and closed itself. */
  fun noteAutoClosed() {
    autoClosed = true
  }

  /** Whether the prompt closed itself since the last call; reading it clears it. */
  fun consumeAutoClosed(): Boolean {
    val was = autoClosed
    autoClosed = false
    return was
  }

  private fun close() {
    // Finishing first makes the Activity's onStop see isFinishing, so it does not note an
    // auto-close.
    activity?.get()?.let { if (!it.isFinishing) it.finish() }
    activity = null
    markInactive()
  }
}
