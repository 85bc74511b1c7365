// Stand-in: the file filter that accepts names ending with a suffix, case-sensitive (commons-io's
// SuffixFileFilter), under the obfuscated name r9.k_2.e(suffix) that the first commit calls
// (MbtilesScanTask).
package r9

import java.io.FileFilter

@Suppress("ClassName")
object k_2 {
    @JvmStatic
    fun e(suffix: String): FileFilter = FileFilter { it.name.endsWith(suffix) }
}
