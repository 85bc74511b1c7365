// Stand-in: the file filter that accepts directories (commons-io's DirectoryFileFilter.DIRECTORY),
// under the obfuscated name r9.h_2.g that the first commit calls (MbtilesScanTask).
package r9

import java.io.FileFilter

@Suppress("ClassName")
object h_2 {
    @JvmField
    val g: FileFilter = FileFilter { it.isDirectory }
}
