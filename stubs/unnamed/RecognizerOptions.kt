// Stand-in for the on-device OCR library's recognizer options (kept under its name).
package unnamed

class RecognizerOptions private constructor() {
  companion object {
    @JvmField val DEFAULT = RecognizerOptions()
  }
}
