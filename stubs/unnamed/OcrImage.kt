// Stand-in for the on-device OCR library's input image (kept under its name).
package unnamed

import android.graphics.Bitmap

class OcrImage private constructor(val bitmap: Bitmap) {
  companion object {
    @JvmStatic fun fromBitmap(bitmap: Bitmap): OcrImage = OcrImage(bitmap)
  }
}
