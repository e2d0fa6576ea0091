// Stand-in for the on-device OCR library's recognizer (kept under its name; the library can't run
// here): process hands the bitmap on to Debian's tesseract, reads its TSV output into blocks, lines
// and words with boxes, and completes the task with them, or fails it.
package unnamed

import android.graphics.Rect
import java.io.File
import java.util.concurrent.Executors

class OcrRecognizerImpl : OcrRecognizer {
  private val worker = Executors.newSingleThreadExecutor()
  @Volatile private var closed = false

  override fun process(image: OcrImage): OcrTasks.Task<RecognizedText> {
    val task = OcrTasks.Task<RecognizedText>()
    val bitmap = image.bitmap
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
    worker.execute {
      try {
        check(!closed) { "recognizer closed" }
        task.complete(read(pixels, w, h), null)
      } catch (e: Exception) {
        task.complete(null, e)
      }
    }
    return task
  }

  private fun read(pixels: IntArray, w: Int, h: Int): RecognizedText {
    val input = File.createTempFile("ocr", ".ppm")
    try {
      input.outputStream().buffered().use { out ->
        out.write("P6\n$w $h\n255\n".toByteArray())
        for (p in pixels) {
          out.write(p shr 16 and 0xFF)
          out.write(p shr 8 and 0xFF)
          out.write(p and 0xFF)
        }
      }
      val process = ProcessBuilder("tesseract", input.path, "stdout", "tsv").start()
      val tsv = process.inputStream.bufferedReader().readText()
      process.errorStream.readBytes()
      if (process.waitFor() != 0) throw IllegalStateException("tesseract failed")
      return parse(tsv)
    } finally {
      input.delete()
    }
  }

  // Rows: level page block par line word left top width height conf text; level 5 is a word.
  private fun parse(tsv: String): RecognizedText {
    val blocks = LinkedHashMap<String, LinkedHashMap<String, MutableList<RecognizedText.Element>>>()
    for (row in tsv.lineSequence().drop(1)) {
      val f = row.split('\t')
      if (f.size < 12 || f[0] != "5" || f[11].isBlank()) continue
      val (left, top, width, height) = f.subList(6, 10).map { it.toInt() }
      blocks.getOrPut(f[2]) { LinkedHashMap() }
          .getOrPut("${f[3]}.${f[4]}") { ArrayList() }
          .add(RecognizedText.Element(f[11], Rect(left, top, left + width, top + height)))
    }
    return RecognizedText(
        blocks.values.map { lines ->
          RecognizedText.TextBlock(
              lines.values.map { words ->
                val box = Rect(words[0].boundingBox)
                words.forEach { box.union(it.boundingBox!!) }
                RecognizedText.Line(words.joinToString(" ") { it.text }, box, words)
              },
          )
        },
    )
  }

  override fun close() {
    closed = true
    worker.shutdown()
  }
}
