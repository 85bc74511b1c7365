/*
 * Loads a picture's position, orientation and angles of view from a JSON sidecar file whose path
 * is the picture path with .xmd appended; each value stays NaN until readMetaFile supplies it.
 */
package com.dorvodor.photographertools.common

import android.util.Log
import app.time.FileUtils
import app.time.Logger
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class PictureMetaData(mPicturePath: String) {
    private var picturePath = mPicturePath
    
    var latitude = Double.NaN
        private set
    var longitude = Double.NaN
        private set
    var azimuth = Double.NaN
        private set
    var elevation = Double.NaN
        private set
    var horizontalAngleOfView = Double.NaN
        private set
    var verticalAngleOfView = Double.NaN
        private set
    
    fun deleteMetaFile() = File("$picturePath.xmd").delete()
    
    /**
     * Returns true only when the sidecar was read and parsed. A null read, malformed JSON (logged
     * as an error) or an IOException (logged as a warning) returns false with the values
     * unchanged, because parsing finishes before any assignment.
     */
    fun readMetaFile(): Boolean {
        try {
            FileUtils.readText("$picturePath.xmd")?.let {
                val data = JSONObject(it)
                // A key that is missing or not numeric keeps the current value as fallback, so a
                // later read only overwrites the keys it contains.
                latitude = data.optDouble(latitudeKey, latitude)
                longitude = data.optDouble(longitudeKey, longitude)
                azimuth = data.optDouble(azimuthKey, azimuth)
                elevation = data.optDouble(elevationKey, elevation)
                horizontalAngleOfView = data.optDouble(horizontalAngleKey, horizontalAngleOfView)
                verticalAngleOfView = data.optDouble(verticalAngleKey, verticalAngleOfView)
                return true
            }
        } catch (e: JSONException) {
            Logger.error("PictureMetaData", Log.getStackTraceString(e))
        } catch (e: IOException) {
            Logger.warn("PictureMetaData", Log.getStackTraceString(e))
        }
        return false
    }
    
    companion object {
        private val latitudeKey: String = "Latitude"
        private val longitudeKey: String = "Longitude"
        private val azimuthKey: String = "Azimuth"
        private val elevationKey: String = "Elevation"
        private val horizontalAngleKey: String = "HorizontalAngleOfView"
        private val verticalAngleKey: String = "VerticalAngleOfView"
    }
}
