// Stand-in for the on-device OCR library's recognizer interface (kept under its name).
package unnamed

interface OcrRecognizer
