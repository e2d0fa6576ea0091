package com.elnolin.learnwords.apkpatch

import com.elnolin.learnwords.Js
import com.elnolin.learnwords.JsPromise
import io.sigpipe.jbsdiff.Diff
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApkPatch as JS calls it: the installed APK's path, a file's hash, an APK rebuilt from a patch. */
@RunWith(RobolectricTestRunner::class)
class ApkPatchTest {
  private val activity = Js.start().get()
  private val module: ApkPatchModule = Js.module(activity, "ApkPatch")
  private val dir = Files.createTempDirectory("apkpatch").toFile()

  private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

  private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

  /** An APK's shape: entries, a signing block of these id-value pairs, central directory, EOCD. */
  private fun apk(vararg pairs: Pair<Int, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    out.write("PK\u0003\u0004 entries of a small apk, classes.dex and resources".toByteArray())
    val inner = ByteArrayOutputStream()
    for ((id, v) in pairs) inner.write(le(12).putLong(4L + v.size).putInt(id).array()).also { inner.write(v) }
    val size = le(8).putLong(inner.size() + 24L).array()
    out.write(size); inner.writeTo(out); out.write(size); out.write("APK Sig Block 42".toByteArray())
    val cdOff = out.size()
    out.write("PK\u0001\u0002 central directory".toByteArray())
    out.write(le(22).putInt(0x06054b50).putInt(16, cdOff).array())
    return out.toByteArray()
  }

  private val signed = apk(0x7109871a to "v2 signature".toByteArray(), 0x42726577 to ByteArray(16))

  /** A patch of format APKD2; each op is (op, old offset, length, new length). */
  private fun patch(
    old: ByteArray, new: ByteArray, ops: List<LongArray>, literal: ByteArray,
    extras: List<ByteArray> = emptyList(),
  ): File {
    val out = ByteArrayOutputStream()
    out.write("APKD2".toByteArray()); out.write(sha(old)); out.write(sha(new))
    out.write(le(12).putLong(new.size.toLong()).putInt(ops.size).array())
    for (op in ops) out.write(le(25).put(op[0].toByte()).putLong(op[1]).putLong(op[2]).putLong(op[3]).array())
    val data = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(literal) } }
    out.write(le(8).putLong(data.size().toLong()).array()); data.writeTo(out)
    for (e in extras) out.write(le(8).putLong(e.size.toLong()).array()).also { out.write(e) }
    return file("patch${dir.list()!!.size}", out.toByteArray())
  }

  /** A patch for `old` that copies all of it and appends "v2" (as the literal `text`). */
  private fun appending(old: ByteArray, text: String = "v2", new: ByteArray = old + "v2".toByteArray()) =
      patch(old, new, listOf(longArrayOf(0, 0, old.size.toLong(), 0), longArrayOf(1, 0, 2, 0)),
          text.toByteArray())

  private fun apply(apk: File, patch: File, out: File) =
      JsPromise().apply { module.applyPatch(apk.path, patch.path, out.path, this); await() }

  @Test
  fun installedApkPathIsTheAppsSourceDir() {
    assertNotNull(module.installedApkPath())
    assertEquals(activity.applicationInfo.sourceDir, module.installedApkPath())
  }

  @Test
  fun sha256ResolvesLowercaseHexOrRejects() {
    val hash = JsPromise().apply { module.sha256(file("a", "abc".toByteArray()).path, this) }.await()
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hash)
    val missing = JsPromise().apply { module.sha256(File(dir, "none").path, this); await() }
    assertEquals("E_APK_HASH", missing.code)
  }

  @Test
  fun copyLiteralAndBsdiffOpsRebuildTheNewApk() {
    // The old APK carries no marker: its bytes are read as they are.
    val part = signed.copyOfRange(20, 60)
    val changed = String(part).replace("small", "BIGGER").toByteArray()
    val bsdiff = ByteArrayOutputStream().also { Diff.diff(part, changed, it) }.toByteArray()
    val new = signed.copyOfRange(0, 20) + "NEW!".toByteArray() + changed + signed.copyOfRange(60, signed.size)
    val ops = listOf(
        longArrayOf(0, 0, 20, 0), longArrayOf(1, 0, 4, 0),
        longArrayOf(2, 20, 40, changed.size.toLong()), longArrayOf(0, 60, signed.size - 60L, 0),
    )
    val out = File(dir, "new.apk")
    val patch = patch(signed, new, ops, "NEW!".toByteArray(), listOf(bsdiff))
    val done = apply(file("old.apk", signed), patch, out)
    assertEquals(hex(sha(new)), done.value)
    assertArrayEquals(new, out.readBytes())
  }

  @Test
  fun refusedPatchesRejectAndLeaveNoOutput() {
    val old = file("old.apk", signed)
    fun edited(at: Int, bytes: ByteArray) =
        appending(signed).apply { writeBytes(readBytes().also { bytes.copyInto(it, at) }) }
    val refused = mapOf(
        "another APK" to appending(signed.copyOf().apply { this[9] = 0 }, new = signed + "v2".toByteArray()),
        "unknown format" to edited(4, "1".toByteArray()),
        "corrupt header" to edited(77, le(4).putInt(Int.MAX_VALUE).array()),
        "wrong result" to appending(signed, text = "v3"),
    )
    for ((case, patch) in refused) {
      val out = File(dir, "$case.apk")
      assertEquals(case, "E_APK_PATCH", apply(old, patch, out).code)
      assertFalse(case, out.exists())
    }
  }

  @Test
  fun anInstalledApkWithTheMarkerIsPatchedAsItsCleanForm() {
    // Installed: a KIOKU1 marker (padding grown by 8) in the signing block; the patch is built
    // for the clean APK.
    val marker = "KIOKU1".toByteArray() + le(4).putInt(8).array() + "tag".toByteArray()
    val installed = file("installed.apk", apk(
        0x7109871a to "v2 signature".toByteArray(), 0x74616b6b to marker, 0x42726577 to ByteArray(24) { 7 },
    ))
    val out = File(dir, "new.apk")
    assertEquals(hex(sha(signed + "v2".toByteArray())), apply(installed, appending(signed), out).value)
    assertArrayEquals(signed + "v2".toByteArray(), out.readBytes())
    // CleanApk falls back to a file that is no APK as it is.
    val plain = "no zip at all".toByteArray()
    val fromPlain = apply(file("plain", plain), appending(plain), out)
    assertEquals(hex(sha(plain + "v2".toByteArray())), fromPlain.value)
  }
}
