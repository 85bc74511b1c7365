// Stand-in: the file filter that accepts plain files (commons-io's FileFileFilter.FILE), under the
// obfuscated name r9.s_2.f that the first commit calls (MbtilesScanTask).
package r9

import java.io.FileFilter

@Suppress("ClassName")
object s_2 {
    @JvmField
    val f: FileFilter = FileFilter { it.isFile }
}
