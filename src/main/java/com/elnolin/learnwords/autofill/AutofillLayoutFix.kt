package com.elnolin.learnwords.autofill

import android.app.Activity

/**
 * Installed by MainActivity once it is created; nothing more of it is in this repository, so
 * installing changes nothing.
 */
object AutofillLayoutFix {
  fun install(@Suppress("UNUSED_PARAMETER") activity: Activity) {}
}
