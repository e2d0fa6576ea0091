// Stand-in for the on-device OCR library's result (kept under its name): blocks of lines of words
// (elements), each with its text and box in the image's pixels.
package unnamed

import android.graphics.Rect

class RecognizedText(val blocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?, val elements: List<Element>)

  class Element(val text: String, val boundingBox: Rect?)
}
