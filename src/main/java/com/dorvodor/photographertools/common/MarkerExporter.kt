/*
 * Turns markers into the JSON of a shared marker file and back. The public toJson skips null
 * markers, and personal ones unless sharePrivate is set. It builds one object per marker with the
 * private toJson and nests the array under map.markers. fromJson walks the same shape and builds a
 * fresh Marker for each entry, so a file written here reads back field for field. readFile reads a
 * file's text and hands it to fromJson.
 */
package com.dorvodor.photographertools.common

import com.planitphoto.photo.entity.Marker
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Markers as the JSON of a shared marker file (.mrk): {"map": {"markers": [...]}}. Personal
 * markers (camera spots, icons 200 to 299), models and pictures are written only when asked for.
 */
object MarkerExporter {
    /**
     * The markers of the map as a marker file. "markers" is left out when no marker is written,
     * for example when only personal markers were given without sharePrivate.
     */
    fun toJson(map: Any, markers: List<Marker?>, sharePrivate: Boolean, shareModel: Boolean, sharePhoto: Boolean): JSONObject? {
        val array = JSONArray()
        for (m in markers) {
            // The range is inclusive: icon 200 and icon 299 are left out, while 199 and 300 are
            // kept.
            if (m == null || (!sharePrivate && m.icon in 200..299)) continue
            array.put(toJson(m, shareModel, sharePhoto))
        }
        val mapJson = JSONObject()
        // With no markers the result is {"map":{}}, which fromJson reads back as an empty list.
        if (array.length() > 0) {
            mapJson.put("markers", array)
        }
        return JSONObject().put("map", mapJson)
    }

    private fun toJson(m: Marker, shareModel: Boolean, sharePhoto: Boolean): JSONObject {
        val o = JSONObject()
        // Latitude and longitude are always written, because fromJson reads them with getDouble,
        // which throws when either is missing.
        o.put("latitude", m.latitude).put("longitude", m.longitude)
        // putOpt leaves out null values, so a marker without a name has no "name" key, and
        // fromJson turns that back into null.
        o.putOpt("name", m.name).putOpt("description", m.description)
        o.put("icon", m.icon).put("showName", m.showName).put("locked", m.isLocked)
        o.put("height", m.height).put("heightAboveGround", m.heightAboveGround)
        o.put("useAbsoluteElevation", m.useAbsoluteElevation)
        o.putOpt("shape", m.shape).putOpt("tags", m.tags)
        // The ratings go by position, first at index 0 and sixth at index 5, and fromJson reads
        // them back by the same indices.
        o.put("ratings", JSONArray(listOf(m.firstRating, m.secondRating, m.thirdRating, m.fourthRating, m.fifthRating, m.sixthRating)))
        o.put("revision", m.revision).put("nsfw", m.nsfw).put("copyrighted", m.copyrighted)
        o.put("commentPrivate", m.commentPrivate).put("diameter", m.diameter)
        o.put("priority", m.priority).put("secondaryPriority", m.secondaryPriority)
        // The model keys are written together only when there is model text; fromJson uses the
        // presence of "model" to decide whether to read any of them.
        if (shareModel && m.modelText != null) {
            o.put("model", m.modelText).putOpt("modelMaterial", m.modelMaterial).putOpt("modelTexture", m.modelTexture)
            o.put("modelScale", m.modelScale).put("modelVisible", m.isModelVisible).put("modelOffset", m.modelOffset)
            o.put("modelWidth", m.modelWidth).put("modelHeight", m.modelHeight)
        }
        if (sharePhoto) {
            o.putOpt("photos", m.photos)
        }
        return o
    }

    /** The markers of a marker file's JSON, as new markers (not in the store yet). */
    fun fromJson(json: JSONObject): List<Marker> {
        // A missing "map" or "markers" gives an empty list rather than an error.
        val array = json.optJSONObject("map")?.optJSONArray("markers") ?: return emptyList()
        val markers = ArrayList<Marker>()
        for (i in 0 until array.length()) {
            // getJSONObject throws on an entry that is not an object, so one bad entry fails the
            // whole file.
            val o = array.getJSONObject(i)
            val m = Marker().setLocation(o.getDouble("latitude"), o.getDouble("longitude"))
                .setName(o.optString("name", null)).setDescription(o.optString("description", null))
                .setIcon(o.optInt("icon"))
            m.showName = o.optBoolean("showName")
            m.isLocked = o.optBoolean("locked")
            // Missing numbers read as 0 or 0.0 and missing flags as false.
            m.height = o.optDouble("height", 0.0)
            m.heightAboveGround = o.optDouble("heightAboveGround", 0.0)
            m.useAbsoluteElevation = o.optBoolean("useAbsoluteElevation")
            m.setShape(o.optString("shape", null))
            m.tags = o.optString("tags", null)
            val ratings = o.optJSONArray("ratings")
            if (ratings != null) {
                m.firstRating = ratings.optInt(0)
                m.secondRating = ratings.optInt(1)
                m.thirdRating = ratings.optInt(2)
                m.fourthRating = ratings.optInt(3)
                m.fifthRating = ratings.optInt(4)
                m.sixthRating = ratings.optInt(5)
            }
            m.revision = o.optInt("revision")
            m.nsfw = o.optBoolean("nsfw")
            m.copyrighted = o.optBoolean("copyrighted")
            m.commentPrivate = o.optBoolean("commentPrivate")
            m.diameter = o.optDouble("diameter", 0.0)
            m.priority = o.optInt("priority")
            m.secondaryPriority = o.optInt("secondaryPriority")
            if (o.has("model")) {
                m.modelText = o.getString("model")
                m.modelMaterial = o.optString("modelMaterial", null)
                m.modelTexture = o.optString("modelTexture", null)
                m.modelScale = o.optDouble("modelScale", 0.0)
                m.isModelVisible = o.optBoolean("modelVisible")
                m.modelOffset = o.optDouble("modelOffset", 0.0)
                m.modelWidth = o.optDouble("modelWidth", 0.0)
                m.modelHeight = o.optDouble("modelHeight", 0.0)
            }
            // Photos are read whether or not they were shared; without the key the field is null.
            m.photos = o.optString("photos", null)
            markers.add(m)
        }
        return markers
    }

    /**
     * Malformed text makes the JSONObject constructor throw.
     */
    fun readFile(path: String): List<Marker> = fromJson(JSONObject(File(path).readText()))
}
