package app.time

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's files. They live in its storage directory: with scoped storage (Android 10 and later)
 * the app's own directory on the shared storage, before that the root of the shared storage,
 * which needs the storage permissions. The app's folders sit in "PFT" there: PFT/markers,
 * PFT/models, PFT/pictures, PFT/share, PFT/mbtiles, PFT/hgt. A dir argument such as "PFT/models"
 * is relative to the storage directory; an absolute one ("/...") is used as it is. Text is UTF-8.
 */
object FileUtils {

    private const val PFT = "PFT"

    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** The root of the shared storage, which apps with scoped storage cannot write. */
    @Deprecated("The shared storage root; the app's files belong in getStorageDirectory.")
    fun getStorageRoot(context: Context): File {
        @Suppress("DEPRECATION")
        return Environment.getExternalStorageDirectory()
    }

    /** The storage directory, or null when the shared storage is not available. */
    fun getStorageDir(context: Context): File? =
        if (isScopedStorage()) {
            context.getExternalFilesDir(null)
        } else {
            @Suppress("DEPRECATION")
            getStorageRoot(context)
        }

    /** The storage directory; the app's internal files directory when shared storage is missing. */
    fun getStorageDirectory(context: Context): File = getStorageDir(context) ?: context.filesDir

    fun appFilesDir(context: Context): File = getStorageDirectory(context)

    /**
     * The storage directory of a storage option: 1 is the app's directory on the second volume
     * (an SD card) when there is one; 0, and 1 without a second volume, the storage directory.
     */
    fun getStorageFolder(context: Context, option: Int): File {
        if (option == 1) {
            val dirs = ContextCompat.getExternalFilesDirs(context, null)
            if (dirs.size > 1 && dirs[1] != null) {
                return dirs[1]
            }
        }
        return getStorageDirectory(context)
    }

    /** The app folder PFT/name, made if missing. Without a context it is on the storage root. */
    fun getFolder(context: Context?, name: String): File {
        @Suppress("DEPRECATION")
        val base = if (context != null) getStorageDirectory(context) else Environment.getExternalStorageDirectory()
        val folder = File(base, PFT + File.separator + name)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    /** The app's own directory name on the shared storage, made if missing. */
    fun getExternalDir(context: Context, name: String): File {
        val dir = context.getExternalFilesDir(name) ?: File(context.filesDir, name)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun resolveFile(context: Context, path: String): File =
        if (path.startsWith(File.separator)) File(path) else File(getStorageDirectory(context), path)

    /**
     * The folder at path, made if missing, as shown to the user.
     */
    fun getFolderPath(context: Context, path: String): String {
        val folder = File(path)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return getDisplayPath(context, folder.absolutePath)
    }

    /**
     * path as a file manager shows it: relative to the shared storage root
     * ("Android/data/<package>/files/PFT/models"), or unchanged when it lies elsewhere.
     */
    fun getDisplayPath(context: Context, path: String): String {
        @Suppress("DEPRECATION")
        val root = getStorageRoot(context).absolutePath + File.separator
        return if (path.startsWith(root)) path.substring(root.length) else path
    }

    /**
     * The folder prefix + name on the shared storage root (such as PFT/hgt), made if missing, or
     * null when the app cannot write there.
     */
    @Deprecated("On the shared storage root, which apps with scoped storage cannot write.")
    fun findAccessibleFile(context: Context, prefix: String, name: String): File? {
        @Suppress("DEPRECATION")
        val folder = File(getStorageRoot(context), prefix + name)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return if (folder.isDirectory && folder.canRead() && folder.canWrite()) folder else null
    }

    /**
     * The files of dir whose names end with ext (in any case), sorted by name; null when dir
     * cannot be listed.
     */
    fun listFiles(context: Context, dir: String, ext: String): Array<File>? =
        resolveFile(context, dir)
            .listFiles { f -> f.isFile && f.name.endsWith(ext, ignoreCase = true) }
            ?.sortedBy { it.name.lowercase(Locale.ROOT) }
            ?.toTypedArray()

    /**
     * The text of name + ext in dir, or null when there is no such file. A file whose name
     * differs only in case is found too.
     */
    @Throws(IOException::class)
    fun findFile(context: Context, dir: String, name: String, ext: String): String? {
        val folder = resolveFile(context, dir)
        var file = File(folder, name + ext)
        if (!file.isFile) {
            file = folder.listFiles()?.firstOrNull { it.isFile && it.name.equals(name + ext, ignoreCase = true) }
                ?: return null
        }
        return file.readText(Charsets.UTF_8)
    }

    @Throws(IOException::class)
    fun findModelPath(context: Context, dir: String, name: String, ext: String): String? = findFile(context, dir, name, ext)

    @Throws(IOException::class)
    fun readFile(context: Context, dir: String, name: String, ext: String): String? = findFile(context, dir, name, ext)

    /** The text of the file at path, or null when it does not exist. */
    @Throws(IOException::class)
    fun readFileText(path: String): String? {
        val file = File(path)
        return if (file.isFile) file.readText(Charsets.UTF_8) else null
    }

    @Throws(IOException::class)
    fun readText(path: String): String? = readFileText(path)

    /** The text of a raw resource, or null for id 0 or an id that is not there. */
    fun readRawResource(context: Context, resId: Int): String? {
        if (resId == 0) return null
        return try {
            context.resources.openRawResource(resId).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    /**
     * Writes text to dir/name + ext, replacing the file, and returns its path.
     */
    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    fun writeFile(context: Context, dir: String, name: String, ext: String, text: String): String? {
        val folder = resolveFile(context, dir)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val file = File(folder, name + ext)
        PrintWriter(file, "UTF-8").use { it.print(text) }
        return file.absolutePath
    }

    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    fun writeShareFile(context: Context, dir: String, name: String, ext: String, text: String): String? =
        writeFile(context, dir, name, ext, text)

    /**
     * The path for a new file name + ext in dir that does not exist yet: "name.ext", else
     * "name (1).ext", "name (2).ext" and so on. The folder is made if missing.
     */
    fun getNewFilePath(context: Context, dir: String, name: String, ext: String): String? {
        val folder = resolveFile(context, dir)
        if (!folder.exists() && !folder.mkdirs()) {
            return null
        }
        var file = File(folder, name + ext)
        var n = 1
        while (file.exists()) {
            file = File(folder, "$name ($n)$ext")
            n++
        }
        return file.absolutePath
    }

    /**
     * A new file in folder named by the current time, such as "20240607_213005.jpg" for the
     * suffix ".jpg", with " (1)" and so on added when that name is taken; null when folder is
     * missing.
     */
    fun getFile(folder: File, suffix: String): File? {
        if (!folder.isDirectory) return null
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        var file = File(folder, stamp + suffix)
        var n = 1
        while (file.exists()) {
            file = File(folder, "$stamp ($n)$suffix")
            n++
        }
        return file
    }

    /** Copies source over target; a null target copies nothing. */
    @Throws(IOException::class)
    fun copyFile(source: File, target: File?) {
        if (target == null) return
        source.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    /**
     * Copies the file at path to the path that pathFor gives for its name (the file name less its
     * extension), then hands that name to onDone. Nothing is copied and onDone is not called when
     * the file is missing or pathFor gives null.
     */
    fun importFile(path: String, pathFor: (String) -> String?, onDone: (String) -> Unit) {
        val source = File(path)
        if (!source.isFile) return
        val name = source.name.substringBeforeLast('.')
        val targetPath = pathFor(name) ?: return
        try {
            copyFile(source, File(targetPath))
        } catch (e: IOException) {
            Logger.error("FileUtils", e.toString())
            return
        }
        onDone(name)
    }

    /**
     * A file name is valid when it is not blank, not "." or "..", at most 255 characters, and has
     * none of the characters file systems refuse: \ / : * ? " < > | and control characters.
     */
    fun isValidFileName(name: String?): Boolean {
        if (name == null || name.isBlank() || name == "." || name == ".." || name.length > 255) {
            return false
        }
        return name.none { it in "\\/:*?\"<>|" || it < ' ' }
    }

    /**
     * A file path for uri: the path of a file URI, the file of a media item, or else a copy of the
     * content in the app's cache. Null when the content cannot be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) {
            return null
        }
        try {
            @Suppress("DEPRECATION")
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (column >= 0 && cursor.moveToFirst()) {
                    val path = cursor.getString(column)
                    if (path != null && File(path).canRead()) {
                        return path
                    }
                }
            }
        } catch (ignore: RuntimeException) {
            // Not a media item: the content is copied below.
        }
        return try {
            val copy = File(context.cacheDir, displayName(context, uri)?.takeIf { '/' !in it && it != ".." } ?: ("import_" + System.currentTimeMillis()))
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { i -> copy.outputStream().use { i.copyTo(it) } }
            copy.absolutePath
        } catch (e: IOException) {
            null
        }
    }

    fun getFilePath(context: Context, uri: Uri): String? = getPath(context, uri)

    private fun displayName(context: Context, uri: Uri): String? =
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        } catch (e: RuntimeException) {
            null
        }
}
