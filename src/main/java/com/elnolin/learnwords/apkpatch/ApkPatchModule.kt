/*
 * Exposes apk hashing and patching to React Native JavaScript under the name ApkPatch. The two
 * promise methods queue their work on one single-thread executor, so jobs run in arrival order and
 * never overlap. Each job resolves with a lowercase hex SHA-256 or rejects with its own error
 * code. installedApkPath answers synchronously instead.
 */
package com.elnolin.learnwords.apkpatch

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ApkPatchModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  // Runs hashing and patching one at a time, off the JS thread.
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName(): String = NAME

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun installedApkPath(): String? = reactContext.applicationInfo?.sourceDir

  @ReactMethod
  fun sha256(path: String, promise: Promise) {
    executor.execute {
      try {
        promise.resolve(hex(sha256Of(File(path))))
      } catch (t: Throwable) {
        promise.reject("E_APK_HASH", t.message, t)
      }
    }
  }

  @ReactMethod
  fun applyPatch(apkPath: String, patchPath: String, outPath: String, promise: Promise) {
    executor.execute {
      try {
        promise.resolve(applyApkPatch(File(apkPath), File(patchPath), File(outPath)))
      } catch (t: Throwable) {
        promise.reject("E_APK_PATCH", t.message, t)
      }
    }
  }

  override fun invalidate() {
    // shutdown lets jobs that are already queued finish, but the executor refuses any job
    // submitted after it.
    executor.shutdown()
    super.invalidate()
  }

  companion object {
    const val NAME = "ApkPatch"
  }
}
