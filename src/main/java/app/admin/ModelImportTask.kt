/*
 * Matches model files in the PFT/models folder to the markers passed to execute and attaches each
 * parsed model to its marker. importModels runs in the background, sending progress text through
 * publishProgress to a non-cancelable spinner dialog, and fills four counts: models loaded,
 * markers that already had model text, files whose model could not be read, and files with no
 * matching marker. showResult then runs on the main thread, showing those counts in an alert,
 * refreshing the map and calling the optional callback. readModelData and loadModel turn a file
 * name into model text and then into ModelData.
 */
package app.admin

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import app.time.DialogHelper
import app.time.FileUtils
import app.time.Logger
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MarkerHelper as ModelUtils
import com.dorvodor.photographertools.common.StringRes
import data.DataManager
import ephemeris.geo.ModelData
import text.StringFormatter
import java.io.File
import java.io.FilenameFilter
import java.io.IOException

class ModelImportTask(private val context: Context, private val callback: (() -> Unit)?) : AsyncTask<Marker, String, Int>() {
    private val progressDialog: ProgressDialog = ProgressDialog(context)
    private var importedCount = 0
    private var failedCount = 0
    private var missingMarkerCount = 0

    override fun doInBackground(vararg markers: Marker?): Int {
        return importModels(markers)
    }

    override fun onPreExecute() {
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.isIndeterminate = false
        progressDialog.show()
    }

    override fun onProgressUpdate(vararg values: String?) {
        super.onProgressUpdate(*values)
        progressDialog.setMessage(values[0])
    }

    override fun onPostExecute(result: Int) {
        showResult(result)
    }

    private fun importModels(markers: Array<*>): Int {
        val fs = FileUtils.listFiles(
            context,
            "PFT/models",
            ".obj"
        )

        var result = 0
        importedCount = 0
        failedCount = 0
        missingMarkerCount = 0

        if (fs != null) {
            for (f in fs) {
                // The marker name is the base name parsed from the normalized file name, while
                // readModelData below receives the normalized name without that parsing, so the
                // file lookup uses the full name.
                val name = ModelUtils.parseFileBaseName(StringUtils.normalizeName(f.nameWithoutExtension))
                val message = java.lang.String.format("Importing %s", f.name)
                publishProgress(message)
                var found = false
                // Only the first marker whose name matches is used; every branch ends in break, so
                // later markers with the same name stay untouched.
                for (marker in markers) {
                    if ((marker as Marker).name == name) {
                        found = true

                        Logger.d(TAG, "found marker: $name")

                        // A marker with non-empty model text is left as is and counted in
                        // importedCount, not in the returned total.
                        if (marker.modelText != null && marker.modelText!!.isNotEmpty()) {
                            Logger.d(
                                TAG,
                                "skip marker: $name because it has model"
                            )
                            importedCount++
                            break
                        }

                        Logger.d(
                            TAG,
                            "import model for marker: $name"
                        )

                        val data = readModelData(StringUtils.normalizeName(f.nameWithoutExtension))

                        // A null from readModelData also gives null here, so a file whose text
                        // cannot be found or read counts in failedCount.
                        val modelData = loadModel(data)
                        if (modelData != null) {
                            val message2 = java.lang.String.format("Import for %s successfully", name)
                            publishProgress(message2)
                            Logger.d(TAG, "import model successfully")
                            // The model is shown with zero offset and sized from its bounds before
                            // the marker is saved through DataManager.
                            marker.modelData = modelData
                            marker.isModelVisible = true
                            marker.modelOffset = 0.0
                            marker.modelWidth = modelData.bounds().width()
                            marker.modelHeight = modelData.bounds().height()
                            DataManager.saveMarker(marker)

                            result++
                        } else {
                            Logger.d(TAG, "Failed to import the model: $name")
                            failedCount++
                        }

                        break
                    }
                }
                // Files with no matching marker are only counted; nothing is saved for them.
                if (!found) {
                    val message2 = java.lang.String.format("Cannot find a marker for model %s", name)
                    publishProgress(message2)
                    Logger.d(TAG, "Cannot find a marker for model: $name")
                    missingMarkerCount++
                }
            }
        }

        return result
    }

    /**
     * Runs on the main thread with the value from importModels; the four numbers fill the format
     * string in the order loaded, already modelled, failed, unmatched.
     */
    private fun showResult(result: Int) {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }

        DialogHelper.showAlert(
            context,
            context.getString(StringRes.title_batch_import),
            StringFormatter.format(
                context.getString(StringRes.message_batch_import_result),
                "$result", "$importedCount", "$failedCount", "$missingMarkerCount"
            ),
            StringRes.action_close
        )

        MainActivity.activity().refreshMap()

        callback?.invoke()
    }

    /**
     * Looks first for a .obj match via findModelPath; if none is found, it falls back to a
     * subfolder named after the model, which must hold exactly one .obj file whose text is read.
     * The material part comes from a .mtl lookup or, when that throws an IOException, from
     * getMtlPath applied to the first result. Returns null when no source is found or an
     * IOException escapes.
     */
    protected fun readModelData(name: String): String? {
        return try {
            var result: String? = FileUtils.findModelPath(
                context,
                "PFT/models",
                name,
                ".obj"
            )
            val mtlPath: String?
            if (result != null) {
                mtlPath = try {
                    FileUtils.findModelPath(
                        context,
                        "PFT/models",
                        name,
                        ".mtl"
                    )
                } catch (e: IOException) {
                    ModelUtils.getMtlPath(context, result)
                }
            } else {
                val folder = FileUtils.resolveFile(context, "PFT/models" + File.separator + name)
                if (folder.exists()) {
                    val objs = folder.listFiles(OBJ_FILTER)
                    // Zero or several .obj files leave the text null, so this model is not
                    // imported.
                    if (objs != null && objs.size == 1) {
                        result = FileUtils.readFileText(objs[0].absolutePath)
                        mtlPath = if (result != null) {
                            ModelUtils.getMtlPath(context, result)
                        } else {
                            null
                        }
                    } else {
                        mtlPath = null
                    }
                } else {
                    mtlPath = null
                }
            }
            // Material text first, then the object text
            if (mtlPath != null) ("\n     " + mtlPath + "\n     " + result + "\n     ").trimIndent() else result
        } catch (e: IOException) {
            null
        }
    }

    companion object ModelLoader {
        private const val TAG = "BatchImportModels"

        /**
         * Accepts names ending in .obj; the directory argument is not consulted.
         */
        private val OBJ_FILTER = FilenameFilter { file, s ->
            isObjFile(file, s)
        }

        private fun isObjFile(file: File, s: String): Boolean {
            return s.endsWith(".obj")
        }

        /**
         * Parses the text twice: the first ModelData only supplies bounds, whose origin is set on
         * a fresh ModelData before that one loads the same text. Null text yields null.
         */
        fun loadModel(text: String?): ModelData? {
            return if (text != null) {
                val d = ModelData(text)
                ModelData().let {
                    it.setOrigin(d.bounds().originX(), d.bounds().originY(), d.bounds().originZ())
                    it.load(text)
                    it
                }
            } else null
        }
    }
}
