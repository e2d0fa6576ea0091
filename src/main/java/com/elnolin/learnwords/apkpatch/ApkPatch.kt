package com.elnolin.learnwords.apkpatch

import expo.modules.updates.BSPatch
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.InflaterInputStream

// Patch format "APKD2":
//   magic[5] oldSha256[32] newSha256[32] newLen int64LE ctrlLen int32LE
//   ctrl[ctrlLen * OP_SIZE]        (plain control ops)
//   dataLen int64LE + data[dataLen] (deflated literal bytes)
//   extras                          (per bsdiff op: int64LE length + bsdiff patch)
//
// Control ops are (op byte, old offset, length, new length), all int64LE.
private const val MAGIC = "APKD2"
/**
 * Each control op is 25 bytes: one op byte, then three int64LE fields.
 */
private const val OP_SIZE = 8 + 8 + 8 + 1
private const val LITERAL = 1
private const val BSDIFF = 2
private const val BUFFER = 64 * 1024

// Builds the updated apk at newApk; checked against the patch twice (input
// apk hash, output apk hash).
@Throws(IOException::class, NoSuchAlgorithmException::class)
internal fun applyApkPatch(oldApk: File, patch: File, newApk: File): String {
  // Fixed 77-byte header.
  val header = ByteArray(headerSize)
  var ctrl: ByteArray
  var dataLen: Long
  DataInputStream(streamAt(patch, 0)).use { data ->
    data.readFully(header)
    if (String(header, 0, 5, Charsets.UTF_8) != MAGIC) throw IOException("Unknown patch format")
    val ctrlLen = ByteBuffer.wrap(header, header.size - 4, 4)
      .order(ByteOrder.LITTLE_ENDIAN).int
    // Rejects a negative or oversized op count before allocating, using Long math so the product
    // cannot overflow Int.
    if (ctrlLen < 0 || ctrlLen.toLong() * OP_SIZE > patch.length() - headerSize) {
      throw IOException("Corrupt patch header")
    }
    ctrl = ByteArray(ctrlLen * OP_SIZE)
    data.readFully(ctrl)
    dataLen = readLongLE(data)
  }
  val oldSha256 = header.copyOfRange(5, 5 + 32)
  val newSha256 = header.copyOfRange(5 + 32, 5 + 32 + 32)
  val newLen = longLE(header, 5 + 32 + 32)

  // Checked before the try block, so a mismatched input never opens or deletes newApk.
  // The old APK is read as CleanApk's view of it, here and in the copy and bsdiff ops.
  val oldHash = CleanApk(oldApk).use { sha256Of(it.streamFrom(0)) }
  if (!oldHash.contentEquals(oldSha256)) throw IOException("Patch was built for a different APK")

  val digest = MessageDigest.getInstance("SHA-256")
  val buf = ByteArray(BUFFER)
  val work = File(newApk.parentFile, "${newApk.name}.work").apply { mkdirs() }
  var written = 0L
  try {
    // Deflated data starts after header, ops and dataLen: with 2 ops, 77 + 50 + 8 = 135. Extras
    // start dataLen bytes later.
    CleanApk(oldApk).use { old ->
      InflaterInputStream(streamAt(patch, headerSize + ctrl.size + 8L)).use { dataOps ->
        // `use` closes every stream, also on failure.
        DataInputStream(streamAt(patch, headerSize + ctrl.size + 8L + dataLen)).use { extra ->
          BufferedOutputStream(FileOutputStream(newApk), BUFFER).use { out ->
            var i = 0
            while (i < ctrl.size) {
              val op = ctrl[i].toInt()
              val oldOffset = longLE(ctrl, i + 1)
              val len = longLE(ctrl, i + 9)
              val outputLen = longLE(ctrl, i + 17)
              when (op) {
                COPY -> {
                  // COPY and LITERAL stream straight into out and the digest, so the hash covers
                  // bytes in output order.
                  pump(old.streamFrom(oldOffset), len, out, digest, buf)
                  written += len
                }
                LITERAL -> {
                  pump(dataOps, len, out, digest, buf)
                  written += len
                }
                BSDIFF -> {
                  // The same three work files are reused for every bsdiff op.
                  val oldPart = File(work, "old")
                  val patchPart = File(work, "patch")
                  val newPart = File(work, "new")
                  // Temp copies skip the digest; only the bsdiff output is hashed as it reaches
                  // out.
                  FileOutputStream(oldPart).use { pump(old.streamFrom(oldOffset), len, it, null, buf) }
                  // Each bsdiff op takes the next length-prefixed patch from extras, in control
                  // order.
                  FileOutputStream(patchPart).use { pump(extra, readLongLE(extra), it, null, buf) }
                  val result = BSPatch.applyPatch(
                    oldPart.absolutePath, newPart.absolutePath, patchPart.absolutePath
                  )
                  // The fourth field gives the expected output length of this op; any other size
                  // aborts.
                  if (result != 0 || newPart.length() != outputLen) {
                    throw IOException("bspatch failed ($result)")
                  }
                  FileInputStream(newPart).use { pump(it, outputLen, out, digest, buf) }
                  written += outputLen
                }
                else -> throw IOException("Unknown patch op $op")
              }
              i += OP_SIZE
            }
          }
        }
      }
    }
    // Size and hash are checked after every stream is closed, so out is fully flushed.
    if (written != newLen) throw IOException("Rebuilt APK has the wrong size")
    val produced = digest.digest()
    if (!produced.contentEquals(newSha256)) throw IOException("Rebuilt APK does not match sha256")
    return hex(produced)
  } catch (t: Throwable) {
    // Also runs on a size or hash mismatch, so no unverified apk is left.
    newApk.delete() // drop the partial output
    throw t
  } finally {
    work.deleteRecursively()
  }
}

private const val headerSize = 5 + 32 + 32 + 8 + 4

private const val COPY = 0

private fun longLE(bytes: ByteArray, at: Int): Long {
  var v = 0L
  // The byte at `at` is least significant: 01 00 00 00 00 00 00 00 gives 1.
  for (i in 7 downTo 0) v = (v shl 8) or (bytes[at + i].toLong() and 0xff)
  return v
}

/**
 * readLong is big-endian; reversing the bytes gives the little-endian value.
 */
private fun readLongLE(stream: DataInputStream): Long = java.lang.Long.reverseBytes(stream.readLong())

// Never casts the long length to an int before it is bounded by the buffer.
private fun pump(
  input: InputStream,
  length: Long,
  output: OutputStream,
  digest: MessageDigest?,
  buf: ByteArray,
) {
  var rest = length
  while (rest > 0) {
    // Length 100000 reads 65536 bytes, then 34464.
    val read = input.read(buf, 0, minOf(rest, buf.size.toLong()).toInt())
    // A short input fails instead of leaving a truncated output.
    if (read <= 0) throw IOException("Patch ended early")
    output.write(buf, 0, read)
    digest?.update(buf, 0, read)
    rest -= read
  }
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
internal fun sha256Of(file: File): ByteArray = FileInputStream(file).use { sha256Of(it) }

private fun sha256Of(input: InputStream): ByteArray {
  val digest = MessageDigest.getInstance("SHA-256")
  val buf = ByteArray(BUFFER)
  while (true) {
    val read = input.read(buf)
    if (read <= 0) break
    digest.update(buf, 0, read)
  }
  return digest.digest()
}

/**
 * Two lowercase digits per byte; a 32-byte digest gives 64 characters.
 */
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/**
 * The channel is positioned before buffering, so the first buffered byte is the one at offset.
 */
private fun streamAt(file: File, offset: Long): InputStream =
  FileInputStream(file).apply { channel.position(offset) }.let { BufferedInputStream(it, BUFFER) }
