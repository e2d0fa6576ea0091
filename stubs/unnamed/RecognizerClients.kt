// Stand-in for the on-device OCR library's client factory (kept under its name).
package unnamed

object RecognizerClients {
  @JvmStatic
  fun create(@Suppress("UNUSED_PARAMETER") options: RecognizerOptions): OcrRecognizer =
      OcrRecognizerImpl()
}
