// Stand-in for expo-updates' BSPatch (native bspatch, which can't run on the JVM): hands the patch on
// to jbsdiff, which applies standard bsdiff patches. Returns 0 on success, non-zero on failure.
package expo.modules.updates

import io.sigpipe.jbsdiff.Patch
import java.io.File

object BSPatch {
  @JvmStatic
  fun applyPatch(oldFilePath: String, newFilePath: String, patchFilePath: String): Int =
      try {
        File(newFilePath).outputStream().use {
          Patch.patch(File(oldFilePath).readBytes(), File(patchFilePath).readBytes(), it)
        }
        0
      } catch (e: Exception) {
        1
      }
}
