package com.dorvodor.photographertools.common

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import app.admin.MarkerUploadTask
import app.time.FileUtils
import com.dorvodor.photographertools.common.controls.FlowLayout
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker
import data.DataManager
import ephemeris.geo.GeoPoint
import settings.AppSettings
import java.io.File

/**
 * The marker editor (request 1013): name, description, place, height, icon, pictures and the 3D
 * model of MainActivity.currentMarker, or of a new marker at newMarkerPoint (a long press on the
 * map), else at the map centre (EXTRA_MODE true).
 * With EXTRA_MARKERS it edits the selected markers' icon. The result code is the menu item that
 * closed it (the main screen hands it to handleMenuItem).
 */
class MarkerActivity : BaseActivity() {
    private lateinit var markers: List<Marker>
    private lateinit var marker: Marker
    private var create = false
    private var pictures: MarkerPictureManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.marker_editor)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = intent.getStringExtra("EXTRA_TITLE")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        create = intent.getBooleanExtra("EXTRA_MODE", false)
        markers = if (intent.getBooleanExtra("EXTRA_MARKERS", false)) {
            listOfNotNull(MarkerSelection.firstMarker, MarkerSelection.secondMarker)
        } else if (create) {
            val center = newMarkerPoint ?: MainActivity.map?.getCenter() ?: AppSettings.lastLatLng
            listOf(Marker().setLocation(center?.latitude ?: 0.0, center?.longitude ?: 0.0))
        } else {
            listOfNotNull(MainActivity.currentMarker)
        }
        if (markers.isEmpty()) {
            finish()
            return
        }
        marker = markers[0]
        isModelLoaded = marker.model != null

        findViewById<EditText>(R.id.marker_name).setText(marker.name)
        findViewById<EditText>(R.id.marker_description).setText(marker.description)
        findViewById<EditText>(R.id.marker_height).setText(if (marker.heightAboveGround == 0.0) "" else StringUtils.formatNumber(marker.heightAboveGround))
        MarkerHelper.selectedIcon = marker.icon
        MarkerHelper.inflateIconPicker(this, findViewById<FlowLayout>(R.id.marker_categories), findViewById<FlowLayout>(R.id.marker_icons)) { }
        MarkerHelper.bindLatLngViews(this, marker.latLng)
        MarkerHelper.fillLatLngViews(this, marker.latLng)

        if (markers.size > 1) {
            // Only the icon is shared by several markers.
            for (id in intArrayOf(R.id.marker_name, R.id.marker_description, R.id.marker_height, R.id.view_lat, R.id.view_lng, R.id.picture, R.id.picture_controls)) {
                findViewById<View>(id).visibility = View.GONE
            }
        } else {
            val manager = MarkerPictureManager(this, findViewById(R.id.marker_editor), { photoList().toTypedArray() },
                { name -> setPhotos(photoList() + name) }, { name -> setPhotos(photoList() - name) }, { setPhotos(emptyList()) },
                { if (!create) MarkerHelper.saveMarker(this, marker) })
            manager.configureAddButton(marker.name, create)
            manager.refreshPictures()
            pictures = manager
        }
    }

    /** The marker's pictures, one a line. */
    private fun photoList(): List<String> = marker.photos?.lines()?.filter { it.isNotBlank() } ?: emptyList()

    private fun setPhotos(list: List<String>) {
        marker.photos = list.joinToString("\n")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.marker, menu)
        menu.findItem(R.id.menu_edit_model).isVisible = MainActivity.isModelEnabled && markers.size == 1
        menu.findItem(R.id.menu_delete).isVisible = !create
        menu.findItem(R.id.menu_upload_marker).isVisible = !create && markers.size == 1
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_save_marker -> save()
            R.id.menu_delete -> MarkerHelper.deleteOrSync(this, markers)
            R.id.menu_share_marker -> {
                MarkerHelper.showShareDialog(this, markers, marker.name)
                return true
            }
            R.id.menu_upload_marker -> {
                // The upload checklist; its Upload button publishes the marker, which is then stored as published.
                MarkerHelper.showUploadDialog(this, MarkerHelper.buildUploadStatus(marker)) { MarkerUploadTask(this) { DataManager.save(marker) }.execute(marker) }
                return true
            }
            R.id.menu_edit_model -> {
                MarkerHelper.geometry = marker.model
                startActivityForResult(Intent(this, ModelActivity::class.java), 1024)
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        setResult(item.itemId)
        finish()
        return true
    }

    /** Writes the fields into the markers and saves them; a new marker joins the map. */
    private fun save() {
        for (m in markers) {
            m.icon = MarkerHelper.selectedIcon
        }
        if (markers.size == 1) {
            marker.name = findViewById<EditText>(R.id.marker_name).text.toString().trim()
            MarkerHelper.applyEditedFields(marker, null, null, findViewById(R.id.marker_height), findViewById(R.id.marker_description),
                null, null, null, null, null, null)
        }
        for (m in markers) {
            if (create) {
                DataManager.save(m)
                MainActivity.mVisibleMarkers[m.key] = m
                MainActivity.map?.addMarker(m)
            } else {
                MarkerHelper.saveMarker(this, m)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (pictures?.onActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        when (requestCode) {
            // The model editor leaves its text in MarkerHelper.geometry.
            1024 -> marker.model = MarkerHelper.geometry
            // A model file picked from the models folder.
            1023 -> data?.getStringExtra("EXTRA_FILE")?.let { name ->
                val file = File(FileUtils.getFolder(this, "models"), name)
                if (file.isFile) {
                    marker.modelText = file.readText()
                    isModelLoaded = true
                }
            }
        }
    }

    companion object {
        /** Whether the marker being edited has a 3D model. */
        @JvmStatic
        var isModelLoaded = false

        /** Where a long press on the map asked for a new marker. */
        var newMarkerPoint: GeoPoint? = null
    }
}
