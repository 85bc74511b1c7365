/*
 * Manages the row of picture thumbnails attached to a marker: it lets the user pick gallery images
 * or take a camera shot, copies outside files into the app's pictures directory, shows thumbnails,
 * and removes one on long press. The class keeps no list of its own; it reads the stored entries
 * through allPaths and reports changes through onAdd, onRemove, onClear and onSave. Entries
 * beginning with "SERVER:" are fetched through ParseUtils and drawn from downloaded bytes, while
 * other entries are absolute paths or names relative to the pictures directory. The host activity
 * must forward its results to onActivityResult, which handles request code 1200 for the camera and
 * 1201 for the picker.
 */
package com.dorvodor.photographertools.common

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.FileProvider

import app.admin.ParseUtils
import app.time.DialogHelper
import app.time.FileUtils
import app.time.NetworkUtils
import app.time.ToastHelper

import com.bumptech.glide.Glide
import com.parse.ParseException
import com.parse.ParseObject
import com.planitphoto.photo.StringUtils

import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.roundToInt

/**
 * Every view lookup goes through view except the long-press removal, which uses activity, so both
 * must contain the picture row and its hint.
 */
class MarkerPictureManager(
    private val activity: BaseActivity,
    private val view: View,
    private val allPaths: () -> Array<String>,
    private val onAdd: (fileName: String) -> Unit,
    private val onRemove: (fileName: String) -> Unit,
    private val onClear: () -> Unit,
    private val onSave: () -> Unit
) {

    /**
     * Set in launchCamera before the camera starts, then read and cleared when request 1200 comes
     * back; this field is the only place that output path is held.
     */
    private var cameraImagePath: String? = null

    private fun launchPicker() {
        val pickIntent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // Assigning action replaces the ACTION_PICK given to the constructor, so the intent
            // actually sent is ACTION_GET_CONTENT for images with multiple selection allowed.
            action = Intent.ACTION_GET_CONTENT
        }
        val chooserIntent = Intent.createChooser(
            pickIntent, activity.resources.getString(StringRes.title_marker_picture)
        )
        // 1201 must match the branch in onActivityResult that reads data.data or clipData.
        activity.startActivityForResult(chooserIntent, 1201)
    }

    /** Removes every child of [container] except image buttons. */
    private fun clearPictureViews(container: ViewGroup) {
        // Walks from the last child down so that removing a child does not shift the indices still
        // to be visited.
        for (i in container.childCount - 1 downTo 0) {
            val child = container.getChildAt(i)
            if (child !is ImageButton) {
                container.removeView(child)
            }
        }
    }

    /** Saves [data] to a temp file for [filename]; returns the file or null on error. */
    private fun savePictureBytes(filename: String?, data: ByteArray): File? = try {
        // Only the last path segment is kept, so "a/b/c.jpg" becomes "c.jpg"; empty, "." and ".."
        // names give null instead of a file.
        val name = File(filename!!).name
        if (name.isEmpty() || name == "." || name == "..") {
            null
        } else {
            val file = MarkerHelper.getTempFile(activity, name)
            // Append is false, so an existing temp file with the same name is overwritten.
            FileOutputStream(file, false).use { os -> os.write(data) }
            file
        }
    } catch (e: IOException) {
        ToastHelper.showError(activity, e.localizedMessage, e)
        null
    }

    private fun onAddLongClick(): Boolean {
        requestPickPicture()
        return true
    }

    private fun onAddClick(name: String?) {
        showPictureMenu(name)
    }

    private fun requestCamera() {
        if (NetworkUtils.hasCamera(activity)) {
            // launchCamera is passed as the callback for request 2000 with the camera and storage
            // permissions.
            activity.askPermission(
                2000, { launchCamera() },
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            DialogHelper.showAlert(
                activity, StringRes.title_camera_unavailable, StringRes.message_camera_unavailable,
                { doNothing() }, StringRes.action_cancel
            )
        }
    }

    private fun launchCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // The file is created before launching; if getPicturesFile returns null, no camera
            // intent is sent.
            MarkerHelper.getPicturesFile(activity, ".jpg")?.let { file ->
                cameraImagePath = file.absolutePath
                // The camera app writes straight into this content URI from the FileProvider, so
                // the result intent carries no image data.
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        activity, MainActivity.shared.instance().getFileProviderAuthority(), file
                    )
                )
                activity.startActivityForResult(intent, 1200)
            }
        } catch (e: IOException) {
            ToastHelper.showError(activity, e.localizedMessage, e)
        }
    }

    private fun doNothing() {
    }

    /**
     * Files already under the pictures directory are referenced by name, and others are copied
     * into it first; a null or non-existent path only shows a warning.
     */
    private fun addPicture(path: String?) {
        if (path != null && isValidPath(path)) {
            val layout = view.findViewById<LinearLayout>(IdRes.layout_pictures)
            val file = File(path)
            if (isValidPath(path)) {
                val picturesDir = MarkerHelper.getPicturesDir(activity)
                // For example, picturesDir/a.jpg records "a.jpg", while /sdcard/DCIM/b.png is
                // copied and the copy's generated name is recorded.
                val fileName = if (path.startsWith(picturesDir.absolutePath)) {
                    file.name
                } else {
                    copyToCache(path)?.name
                }

                // The thumbnail stands for the stored copy: its viewer and long press find that name.
                addThumbnail(layout, fileName?.let { File(picturesDir, it).absolutePath } ?: path)
                view.findViewById<View>(IdRes.pictures_hint).visibility =
                    if (layout.childCount > 0) View.GONE else View.VISIBLE
                // If the copy failed, onAdd is skipped but onSave still runs and the thumbnail
                // shows the original path.
                fileName?.let { onAdd(it) }
                onSave()
            }
        } else {
            ToastHelper.showWarning(activity, activity.getString(StringRes.message_failed_to_load_not_exist))
        }
    }

    private fun copyToCache(path: String): File? = try {
        // The new file in the pictures directory takes the source's extension; an IOException
        // shows a toast and yields null.
        val file = MarkerHelper.getPicturesFile(activity, StringUtils.getFileExtension(path))
        FileUtils.copyFile(File(path), file)
        file
    } catch (e: IOException) {
        ToastHelper.showError(activity, e.localizedMessage, e)
        null
    }

    private fun addThumbnail(layout: ViewGroup, path: String) {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The inflated root must be an ImageView, or the cast below throws.
        val v = inflater.inflate(R.layout.picture, null)
        val imageView = v as ImageView
        layout.addView(imageView, 0)

        // 64 dp in pixels, e.g. 128 px at density 2.0, so Glide decodes a small bitmap rather than
        // the full image.
        val size = dipToPx(activity, 64)

        // Errors while building the request are swallowed, leaving the thumbnail blank.
        try {
            Glide.with(activity)
                .load(path)
                .centerCrop()
                .apply(RequestOptions().override(size, size))
                .into(imageView)
        } catch (_: Exception) {
        }

        imageView.setOnClickListener {
            val intent = Intent(activity, PicturesActivity::class.java)
            intent.putExtra("EXTRA_FILES", allPaths())
            // The position in allPaths(), found by file name: new and remote thumbnails are put
            // first in the row, so the child index is not that position.
            intent.putExtra(PicturesActivity.selectedIndexKey, pictureIndex(path))
            activity.startActivity(intent)
        }

        imageView.setOnLongClickListener { onPictureLongClick(path, layout, imageView) }
    }

    /** The position in allPaths() of the entry with the file name of path ("SERVER:" names too). */
    private fun pictureIndex(path: String?): Int {
        val name = File(path ?: return 0).name
        // With allPaths ["SERVER:x/a.jpg", "b.jpg"] and path ".../pictures/b.jpg", the name
        // "b.jpg" matches index 1; no match gives -1, which becomes 0.
        return allPaths().indexOfFirst { File(it.removePrefix("SERVER:")).name == name }.coerceAtLeast(0)
    }

    /**
     * Only the file name goes to onRemove; the file itself is not deleted here.
     */
    private fun onPictureLongClick(path: String?, layout: ViewGroup, imageView: ImageView): Boolean {
        if (path != null) {
            val file = File(path)
            onRemove(file.name)
            layout.removeView(imageView)
            activity.findViewById<View>(IdRes.pictures_hint).visibility =
                if (layout.childCount > 0) View.GONE else View.VISIBLE
            NetworkUtils.notifyPicturesChanged(activity)
        }
        return true
    }

    /**
     * Unlike local thumbnails, this one gets no long-press listener, so server pictures cannot be
     * removed from the row this way.
     */
    private fun addRemoteThumbnail(layout: LinearLayout, obj: ParseObject) {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.picture, null)
        val imageView = v as ImageView
        layout.addView(imageView, 0)

        val size = dipToPx(activity, 64)
        // The Parse object supplies the picture under "image" and its stored name under "name".
        val file = obj.getParseFile("image")
        val filename = obj.getString("name")

        if (file != null) {
            // The view stays empty until the download finishes; if there is no file, it stays
            // empty but remains clickable.
            file.getDataInBackground { data, e -> loadPictureInto(size, imageView, filename, data, e) }
        }

        imageView.setOnClickListener {
            val intent = Intent(activity, PicturesActivity::class.java)
            intent.putExtra("EXTRA_FILES", allPaths())
            intent.putExtra(PicturesActivity.selectedIndexKey, pictureIndex(filename))
            activity.startActivity(intent)
        }
    }

    /**
     * An error or missing data leaves the view blank; after display, the bytes are also written to
     * a temp file under the stored name.
     */
    private fun loadPictureInto(size: Int, imageView: ImageView, filename: String?, data: ByteArray?, e: ParseException?) {
        if (e == null && data != null) {
            try {
                Glide.with(activity)
                    .load(data)
                    .centerCrop()
                    .apply(RequestOptions().override(size, size))
                    .into(imageView)
                savePictureBytes(filename, data)
            } catch (_: Exception) {
            }
        }
    }

    private fun onMenuItemSelected(which: Int) {
        // Indexes follow the order of the marker_picture string array: camera, pick, clear; other
        // values are ignored.
        when (which) {
            0 -> requestCamera()
            1 -> requestPickPicture()
            2 -> clearPictures()
        }
    }

    private fun isValidPath(path: String?): Boolean =
        path != null && path.isNotEmpty() && path != "null" && File(path).exists()

    /**
     * Runs from the fetch callback, so the hint is rechecked each time a remote picture arrives
     * after refreshPictures has set it.
     */
    private fun addRemotePicture(layout: LinearLayout, obj: ParseObject) {
        addRemoteThumbnail(layout, obj)
        view.findViewById<View>(IdRes.pictures_hint).visibility =
            if (layout.childCount > 0) View.GONE else View.VISIBLE
    }

    protected fun requestPickPicture() {
        val pick = { launchPicker() }
        // Below API 33 (TIRAMISU) reading images needs READ_EXTERNAL_STORAGE; from 33 on it needs
        // READ_MEDIA_IMAGES.
        if (NetworkUtils.canSkipStoragePermission(activity)) {
            pick()
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !NetworkUtils.canSkipStoragePermission(activity)) {
                activity.askPermission(2000, pick, Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                activity.askPermission(2000, pick, Manifest.permission.READ_MEDIA_IMAGES)
            }
        }
    }

    /**
     * For an existing marker, a tap opens the menu titled with name and a long press goes straight
     * to the picker; for a new marker, the add button is hidden if pictures exist, otherwise the
     * whole picture area and its controls are hidden.
     */
    fun configureAddButton(name: String?, isNew: Boolean) {
        if (!isNew) {
            view.findViewById<View>(IdRes.button_add_picture).setOnClickListener { onAddClick(name) }
            view.findViewById<View>(IdRes.button_add_picture).setOnLongClickListener { onAddLongClick() }
        } else if (allPaths().isNotEmpty()) {
            view.findViewById<View>(IdRes.button_add_picture).visibility = View.GONE
        } else {
            view.findViewById<View>(IdRes.picture).visibility = View.GONE
            view.findViewById<View>(IdRes.picture_controls).visibility = View.GONE
        }
    }

    protected fun clearPictures() {
        // Does nothing when there are no pictures; otherwise the caller clears and saves, and the
        // row is rebuilt, which shows the hint again.
        if (allPaths().isNotEmpty()) {
            onClear()
            onSave()
            refreshPictures()
            ToastHelper.showMessage(activity, activity.getString(StringRes.message_pictures_cleared))
        }
    }

    protected fun showPictureMenu(name: String?) {
        val items = activity.resources.getStringArray(ArrayRes.marker_picture)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(name)
        builder.setItems(items) { _: DialogInterface, which: Int -> onMenuItemSelected(which) }
        builder.create().show()
    }

    /**
     * Rebuilds the row from allPaths and returns true if any entry was absolute, could not be
     * copied, or did not resolve to an existing file.
     */
    fun refreshPictures(): Boolean {
        var hasInvalidPictures = false
        val pictureLayout = view.findViewById<LinearLayout>(IdRes.layout_pictures)
        clearPictureViews(pictureLayout)
        val picturesDir = MarkerHelper.getPicturesDir(activity)
        val allFiles = allPaths()

        // Walks the list backwards because each thumbnail is inserted at index 0. Local pictures
        // therefore end up in the same order as allPaths().
        var i = allFiles.size - 1
        while (i >= 0) {
            val entry = allFiles[i]
            var path: String? = entry
            if (entry.startsWith("SERVER:")) {
                // Remote thumbnails are inserted at index 0 whenever their fetch completes, so
                // they can land ahead of local ones regardless of list position.
                ParseUtils.fetchPicture(entry) { this.addRemotePicture(pictureLayout, it) }
            } else {
                if (entry.startsWith("/")) {
                    // An absolute path outside the directory is copied in, and the copy is shown,
                    // e.g. "/sdcard/x.jpg" becomes a new file in picturesDir.
                    if (!entry.startsWith(picturesDir.absolutePath)) {
                        val file = copyToCache(entry)
                        if (file == null) {
                            path = null
                        } else {
                            path = file.absolutePath
                            hasInvalidPictures = true
                        }
                    } else {
                        hasInvalidPictures = true
                    }
                } else {
                    // A bare name such as "a.jpg" resolves to picturesDir/a.jpg and leaves the
                    // flag unchanged if that file exists.
                    path = picturesDir.absolutePath + File.separator + path
                }
                if (path != null && isValidPath(path)) {
                    addThumbnail(pictureLayout, path)
                } else {
                    hasInvalidPictures = true
                }
            }
            i--
        }

        view.findViewById<View>(IdRes.pictures_hint).visibility =
            if (pictureLayout.childCount > 0) View.GONE else View.VISIBLE
        return hasInvalidPictures
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns true for the two codes handled here and false otherwise, so the caller can route
        // other results elsewhere.
        when (requestCode) {
            1200 -> {
                if (resultCode == Activity.RESULT_OK && cameraImagePath != null) {
                    addPicture(cameraImagePath)
                    // Cleared after use so a later camera result cannot add the same file twice.
                    cameraImagePath = null
                }
                return true
            }
            1201 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri = data.data
                    // A single selection arrives in data.data, while a multiple selection arrives
                    // in clipData with data.data null.
                    if (uri == null) {
                        data.clipData?.let { clipData ->
                            for (j in 0 until clipData.itemCount) {
                                val item = clipData.getItemAt(j)
                                val itemUri = item.uri
                                if (itemUri != null) {
                                    // FileUtils.getPath turns each content URI into a file path; a
                                    // null result only shows addPicture's warning.
                                    addPicture(FileUtils.getPath(activity, itemUri))
                                }
                            }
                        }
                    } else {
                        addPicture(FileUtils.getPath(activity, uri))
                    }
                }
                return true
            }
            else -> return false
        }
    }

    companion object {
        /**
         * Adds 0.5 before truncating, which rounds positive values to the nearest pixel: 3 dp at
         * density 1.5 gives 4.5 + 0.5 = 5.
         */
        fun dpToPx(context: Context, dp: Float): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()

        /**
         * Used for the 64 dp thumbnail size; TypedValue applies the display density and roundToInt
         * rounds to the nearest pixel.
         */
        fun dipToPx(context: Context, dipValue: Int): Int =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dipValue.toFloat(),
                context.resources.displayMetrics
            ).roundToInt()
    }
}
