// Stand-in for the on-device OCR library's client base (kept under its name): a client that is
// closed when done.
package unnamed

abstract class OcrClientBase : java.io.Closeable {
  @Volatile
  protected var closed = false
    private set

  override fun close() {
    closed = true
  }
}
