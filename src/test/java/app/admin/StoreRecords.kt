package app.admin

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The store's side of the Parse backend in tests: saves a record (an Order, a Purchase, a Refund)
 * with the master key of stubs/parse-server/start.sh, as only the store may; returns its objectId.
 */
object StoreRecords {
    fun save(className: String, fields: Map<String, Any?>): String {
        val connection = URL(ParseUtils.DEFAULT_SERVER + "classes/" + className).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("X-Parse-Application-Id", ParseUtils.DEFAULT_APP_ID)
        connection.setRequestProperty("X-Parse-Master-Key", System.getenv("PARSE_MASTER_KEY") ?: "photographertools-master")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject(fields).toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString("objectId")
    }

    /** A field pointing at a saved record. */
    fun pointer(className: String, objectId: String): Map<String, String> =
        mapOf("__type" to "Pointer", "className" to className, "objectId" to objectId)
}
