// Stand-in for the on-device OCR library's recognizer interface (kept under its name): a client
// that reads an image's text and is closed when done.
package unnamed

interface OcrRecognizer : java.io.Closeable {
  fun process(image: OcrImage): OcrTasks.Task<RecognizedText>
}
