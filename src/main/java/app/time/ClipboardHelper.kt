package app.time

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Copies text to the clipboard (copy, copyText and copyToClipboard are one job) and hands a written
 * file to another app through the share sheet.
 */
object ClipboardHelper {

    fun copyText(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    fun copy(context: Context, text: String) = copyText(context, text)

    fun copyToClipboard(context: Context, text: String) = copyText(context, text)

    /**
     * Offers the file at path to other apps (mail, messengers, cloud storage). The file is passed
     * as a content URI of the app's FileProvider, whose authority is the package name followed by
     * ".fileprovider".
     */
    fun shareFile(context: Context, path: String) {
        val file = File(path)
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
        send.type = "application/octet-stream"
        send.putExtra(Intent.EXTRA_STREAM, uri)
        send.putExtra(Intent.EXTRA_SUBJECT, file.name)
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(send, file.name)
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    /**
     * Shares the file written for a plan; the same as shareFile.
     */
    fun copyPath(context: Context, path: String) = shareFile(context, path)
}
