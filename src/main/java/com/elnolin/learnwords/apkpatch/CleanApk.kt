/*
 * Presents an APK as a list of segments that either copy a range of the file or serve bytes built
 * in memory, so a caller can stream a version without the KIOKU1 signing-block entry and without
 * writing a new file. The constructor runs parse, which finds the ZIP end-of-central-directory
 * record, reads the APK Signing Block just before the central directory, drops the marker,
 * rebuilds the block and patches the central directory offset in a copy of the EOCD. On a false
 * result or an IOException, segments becomes one pass-through segment for the whole file.
 * streamFrom walks the segments by output position, and the file stays open until close.
 */
package com.elnolin.learnwords.apkpatch

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**对 APK 的只读视图：若 APK 签名块里有 ID 为 0x74616b6b、以 "KIOKU1" 开头的标记块，
 * 就去掉它（标记里给出长度时把 padding 块 0x42726577 缩短同样字节数、内容置零），
 * 重写签名块并改正 EOCD 里的中央目录偏移；[streamFrom] 读出的是清洗后的字节。
 * 解析失败时原样照抄整个文件。**/
internal class CleanApk(
    file: File
) : Closeable {
    /**
     * start and length are positions in the output stream; a non-null bytes is served from memory,
     * otherwise bytes come from the file at fileOffset plus the offset inside the segment.
     */
    class Segment(val start: Long, val length: Long, val fileOffset: Long, val bytes: ByteArray?)

    private val raf = RandomAccessFile(file, "r")
    /**
     * Segments are appended with adjacent, increasing starts, so together they cover the output
     * from 0 to its total length with no gaps.
     */
    val segments = mutableListOf<Segment>()

    /**KIOKU1 标记块第 10 字节之后的文本，null=没找到标记。**/
    var tag: String? = null
        private set

    init {
        val clean = try {
            parse(raf.length())
        } catch (e: IOException) {
            false
        }
        if (!clean) {
            // 解析失败 → 不清洗，按原样照抄。
            segments.clear()
            // Resetting tag means a failed parse reports no marker even if the marker text was
            // already read.
            tag = null
            segments += Segment(0, raf.length(), 0, null)
        }
    }

    private fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    private fun parse(size: Long): Boolean {
        // 65557 is the 22-byte EOCD plus the largest 65535-byte comment, so the record must lie
        // inside this tail; smaller files are read whole.
        val tailLen = minOf(size, 65557L).toInt()
        val tailOff = size - tailLen
        val tail = readAt(tailOff, tailLen)
        var eocdRel = -1
        // 从尾部往前找 EOCD：签名 PK 05 06，且注释长度刚好延伸到文件末尾。
        for (i in tail.size - 22 downTo 0) {
            if (tail[i] == 0x50.toByte() && tail[i + 1] == 0x4b.toByte() &&
                tail[i + 2] == 5.toByte() && tail[i + 3] == 6.toByte()
            ) {
                val n = le(tail).getShort(i + 20).toInt() and 0xFFFF
                // Requiring the comment to end exactly at the file end rejects PK 05 06 bytes
                // inside comment text; with no comment, a 22-byte tail gives 0 + 22 + 0 == 22.
                if (i + 22 + n == tail.size) { eocdRel = i; break }
            }
        }
        if (eocdRel < 0) return false
        val eocd = tail.copyOfRange(eocdRel, tail.size)
        val eocdOff = tailOff + eocdRel
        // Offset 16 of the EOCD holds the central directory start as an unsigned 32-bit value.
        val cdOff = le(eocd).getInt(16).toLong() and 0xFFFFFFFFL
        // A block needs at least its leading 8-byte size plus the 24-byte footer, so smaller
        // offsets cannot hold one.
        if (cdOff < 32) return false
        // The footer is the block size as 8 bytes followed by the 16-byte magic, ending exactly
        // where the central directory begins.
        val footer = readAt(cdOff - 24, 24)
        if (String(footer, 8, 16) != "APK Sig Block 42") return false
        val blockSize = le(footer).getLong(0)
        // The size field counts everything after itself, so the block begins blockSize + 8 bytes
        // before cdOff; blockSize 4096 and cdOff 100000 give blockStart 95896.
        val blockStart = cdOff - blockSize - 8
        // The 16 MiB cap keeps the Int conversions below in range and bounds the buffer read into
        // memory.
        if (blockStart < 0 || blockSize > (1 shl 24)) return false
        val block = readAt(blockStart, (blockSize + 8).toInt())
        val pairs = mutableListOf<Pair<Int, ByteArray>>()
        var p = 8
        // The pairs run from byte 8 up to the repeated size field, which sits 24 bytes before the
        // end of the blockSize + 8 byte buffer.
        val end = (blockSize - 16).toInt()
        while (p < end) {
            // Each pair is an 8-byte length covering a 4-byte ID plus its value, so a length under
            // 4 is malformed and the value spans p + 12 to p + 8 + len.
            val len = le(block).getLong(p); if (len < 4) return false
            val e = p + 8 + len; if (e > end) return false
            val id = le(block).getInt(p + 8)
            pairs += id to block.copyOfRange(p + 12, e.toInt())
            p = e.toInt()
        }
        // The marker needs 6 bytes for KIOKU1 and a 4-byte int at offset 6; any bytes after offset
        // 10 are the tag text.
        val ci = pairs.indexOfFirst { it.first == 0x74616b6b && it.second.size >= 10 && String(it.second, 0, 6) == "KIOKU1" }
        if (ci < 0) return false
        val cp = pairs.removeAt(ci).second
        val closeLen = le(cp).getInt(6)
        // 标记第 6 字节起的 int 非 0 时，padding 块换成短这么多字节的全零块。
        if (closeLen != 0) {
            val si = pairs.indexOfFirst { it.first == 0x42726577 }
            if (si < 0) return false
            val src = pairs[si].second
            // A new ByteArray is zero-filled; a 4096-byte value with closeLen 100 becomes 3996
            // zero bytes under the same ID.
            pairs[si] = 0x42726577 to ByteArray(src.size - closeLen)
        }
        tag = String(cp, 10, cp.size - 10)
        val out = ByteArrayOutputStream()
        // Each remaining pair is written back as an 8-byte length of 4 + value size, the 4-byte ID
        // and the value, keeping the original order.
        for ((id, v) in pairs) out.write(le(ByteArray(12)).putLong(4 + v.size.toLong()).putInt(id).array()).let { out.write(v) }
        val inner = out.toByteArray()
        // The size field excludes only the leading 8 bytes, so it covers the pairs, the repeated
        // 8-byte size and the 16-byte magic.
        val total = inner.size.toLong() + 24L
        val nb = ByteArrayOutputStream()
        nb.write(le(ByteArray(8)).putLong(total).array())
        nb.write(inner)
        nb.write(le(ByteArray(8)).putLong(total).array())
        nb.write("APK Sig Block 42".toByteArray())
        val newSig = nb.toByteArray()
        // The new block starts where the old one did, so the central directory now begins at
        // blockStart + newSig.size; only the offset field changes and the comment bytes are kept.
        val newEocd = eocd.copyOf().apply { le(this).putInt(16, (blockStart + newSig.size).toInt()) }
        // 虚拟布局：按序照抄——原签名块之前 · 新签名块 · 中央目录 · 新 EOCD。
        var v = 0L
        fun add(len: Long, fileOff: Long, b: ByteArray?) { segments += Segment(v, len, fileOff, b); v += len }
        add(blockStart, 0, null)
        add(newSig.size.toLong(), 0, newSig)
        add(eocdOff - cdOff, cdOff, null)
        add(newEocd.size.toLong(), 0, newEocd)
        return true
    }

    /**
     * Seeks the shared file first; readFully throws EOFException, an IOException, on a short file,
     * which init treats as a failed parse.
     */
    private fun readAt(off: Long, len: Int): ByteArray = ByteArray(len).also { raf.seek(off); raf.readFully(it) }

    /**
     * pos is a position in the output; each read stops at the end of the current segment, so
     * callers can get fewer bytes than asked, and -1 comes once pos is past the last segment.
     */
    fun streamFrom(off: Long): InputStream = object : InputStream() {
        var pos = off
        override fun read(): Int {
            val b = ByteArray(1); return if (read(b, 0, 1) > 0) b[0].toInt() and 0xFF else -1
        }
        override fun read(b: ByteArray, start: Int, len: Int): Int {
            if (len == 0) return 0
            val seg = segments.firstOrNull { pos >= it.start && pos < it.start + it.length } ?: return -1
            val off = pos - seg.start
            val n = minOf(len.toLong(), seg.length - off).toInt()
            if (seg.bytes != null) System.arraycopy(seg.bytes, off.toInt(), b, start, n)
            else { raf.seek(seg.fileOffset + off); raf.readFully(b, start, n) }
            pos += n
            return n
        }
    }

    override fun close() = raf.close()
}
