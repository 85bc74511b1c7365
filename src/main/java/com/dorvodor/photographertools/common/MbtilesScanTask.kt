/*
 * Searches the app's files directory and the root of each further storage volume for MBTiles data
 * in the background, then hands the found paths to MainActivity. doInBackground runs
 * scanDirectories, which calls the recursive collectFiles once per root. collectFiles publishes
 * the current directory and the running count, and onProgressUpdate writes them into the dialog
 * opened in onPreExecute. The dialog's stop button sets stopRequested, which collectFiles checks
 * after each entry to end the whole scan early while keeping the paths found so far.
 */
package com.dorvodor.photographertools.common

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.AsyncTask
import androidx.core.content.ContextCompat
import text.StringFormatter
import app.location.BaseMapLayer
import app.time.FileUtils
import java.io.File
import java.io.FileFilter
import org.apache.commons.io.filefilter.DirectoryFileFilter
import org.apache.commons.io.filefilter.FileFileFilter
import org.apache.commons.io.filefilter.SuffixFileFilter

// Scans the storage roots for .mbtiles files and directories and hands them to the activity.
class MbtilesScanTask(private val activity: MainActivity, private val provider: BaseMapLayer): AsyncTask<Void, String, Array<String>>() {
    /**
     * Set by the dialog's stop button. Once it is true, collectFiles returns true at the next
     * entry, and every enclosing call returns as well.
     */
    private var stopRequested = false
    private val mainFilter = FileFileFilter.INSTANCE
    private val excludeFilter = DirectoryFileFilter.DIRECTORY
    private val mbtilesFilter = SuffixFileFilter(".mbtiles")
    private val progressDialog = ProgressDialog(activity)
    private val callbackProvider: BaseMapLayer = provider

    protected  fun scanDirectories(vararg void: Void) = mutableListOf<String>().let { fileNames ->
        val wallpaperDirs = ContextCompat.getExternalFilesDirs(activity, null)
        // With one entry or none, only the app's files directory is scanned. Otherwise index 0
        // maps to that directory and each later entry maps to its volume root.
        if (wallpaperDirs.size >= 2) {
            for (i in wallpaperDirs.indices) {
                if (i == 0) {
                    // internal directory
                    collectFiles(FileUtils.appFilesDir(activity), fileNames)
                } else {
                    // external directory
                    wallpaperDirs[i]?.let { f ->
                        f.absolutePath.indexOf("/Android/data").takeIf { it != -1 }?.let { p ->
                            val root = f.absolutePath.substring(0, p)
                            // Cuts the path before /Android/data so the whole volume is scanned,
                            // e.g. /storage/ABCD-1234/Android/data/pkg/files becomes
                            // /storage/ABCD-1234; an entry that is null or lacks that segment is
                            // skipped.
                            collectFiles(File(root), fileNames)
                        }
                    }
                }
            }
        } else {
            // internal directory only
            collectFiles(FileUtils.appFilesDir(activity), fileNames)
        }

        fileNames.toTypedArray()
    }

    /**
     * Walks root depth first, adding regular .mbtiles files and directories named .mbtiles (which
     * are not entered) to files. Returns true when a stop was requested, so each caller stops too;
     * an unreadable root, where listFiles gives null, adds nothing and returns false.
     */
    fun collectFiles(root: File, files: MutableList<String>): Boolean {
        val listed = root.listFiles()
        publishProgress(root.absolutePath, "${files.size}")
        listed?.let { files2 ->
            for (f in files2) {
                if (mainFilter.accept(f) && !excludeFilter.accept(f) && mbtilesFilter.accept(f)) {
                    files.add(f.absolutePath)
                    publishProgress(root.absolutePath, "${files.size}")
                } else if (excludeFilter.accept(f) && directoryFilter.accept(f)) {
                    files.add(f.absolutePath)
                    publishProgress(root.absolutePath, "${files.size}")
                } else if (excludeFilter.accept(f)) if (collectFiles(f, files)) return true
                if (stopRequested) return true
            }
        }
        return false
    }

    override fun onPreExecute() {
        progressDialog.isIndeterminate = true
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.action_stop)) {
            dialog, _ ->  (dialog as ProgressDialog).setMessage(activity.getString(R.string.message_scan_mbtiles))
            stopRequested = true
        }
        progressDialog.show()
    }

    override fun doInBackground(vararg voids: Void): Array<String> {
        // We can call publishProgress() whenever needed.
        return scanDirectories(*voids)
    }

    override fun onProgressUpdate(vararg values: String) {
        super.onProgressUpdate(*values)
        progressDialog.setMessage(StringFormatter.format(activity.getString(R.string.message_scan_mbtiles_progress),
                values[0], values[1]))
    }

    override fun onPostExecute(result: Array<String>) {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }

        MainActivity.firstDayOfWeek(result)
        activity.chooseMbtiles(callbackProvider, result)
    }

    companion object {
        private fun isMbtilesDirectory(file: File): Boolean {
            return file.isDirectory && file.name.endsWith(".mbtiles")
        }
        private val directoryFilter = FileFilter { file: File ->
            isMbtilesDirectory(file)
        }
    }
}
