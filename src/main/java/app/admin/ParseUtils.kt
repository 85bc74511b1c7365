package app.admin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Toast
import app.time.DialogHelper
import app.time.NetworkUtils
import com.dorvodor.photographertools.common.PlanSerializer
import com.dorvodor.photographertools.common.StringRes
import data.DataManager
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.planitphoto.photo.entity.Marker
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * The app's access to its Parse server: the signed-in user and their roles, the community markers
 * (class "Marker"), sessions, videos and orders.
 */
object ParseUtils {
    /** Settings (default SharedPreferences): the server URL and the app id, pointed at stubs/parse-server. */
    const val KEY_SERVER = "parseServer"
    const val KEY_APP_ID = "parseAppId"
    const val DEFAULT_SERVER = "http://localhost:1337/parse/"
    const val DEFAULT_APP_ID = "photographertools"

    private var user: ParseUser? = null
    private var server = DEFAULT_SERVER
    private var appId = DEFAULT_APP_ID
    /** Author ids and the names seen with their markers, for marker labels. */
    private val userNames = ConcurrentHashMap<String, String>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Connects the SDK to the server the settings name; a verified user from an earlier run is signed in again. */
    fun initialize(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        server = prefs.getString(KEY_SERVER, DEFAULT_SERVER) ?: DEFAULT_SERVER
        appId = prefs.getString(KEY_APP_ID, DEFAULT_APP_ID) ?: DEFAULT_APP_ID
        Parse.initialize(Parse.Configuration.Builder(context.applicationContext).applicationId(appId).server(server).build())
        user = ParseUser.getCurrentUser()?.takeIf { it.getBoolean("emailVerified") }
    }

    /** The signed-in user: set only after a login with a verified email, cleared at logout. */
    fun getCurrentUser(): ParseUser? = user

    fun setCurrentUser(currentUser: ParseUser?) {
        user = currentUser
    }

    val currentUser: ParseUser?
        @JvmName("currentUserValue") get() = user

    fun isLoggedIn(withSession: Boolean): Boolean {
        val u = user ?: return false
        return !withSession || u.sessionToken != null
    }

    /** Signs in again the SDK's cached user when its email is verified, then answers as isLoggedIn. */
    fun ensureLoggedIn(withSession: Boolean): Boolean {
        if (user == null) {
            user = ParseUser.getCurrentUser()?.takeIf { it.getBoolean("emailVerified") }
        }
        return isLoggedIn(withSession)
    }

    private fun role(name: String): Boolean = user?.let { it.has(name) && it.getBoolean(name) } ?: false

    fun isAdmin(): Boolean = role("admin")

    fun isModerator(): Boolean = role("moderator")

    fun isPromoter(): Boolean = role("promoter")

    /** 0 to 5; higher ranks see less popular landmarks. */
    fun getRank(): Int = user?.getInt("rank") ?: 0

    fun isOwner(marker: Marker): Boolean = user != null && marker.author == user!!.objectId

    fun getUserName(context: Context, authorId: String): String = userNames[authorId] ?: ""

    /** The user's locale ("en-US"), kept on the user record for mail and content in their language. */
    fun ensureLocaleIdentifier(parseUser: ParseUser) {
        val locale = Locale.getDefault().toLanguageTag()
        if (parseUser.getString("localeIdentifier") != locale) {
            parseUser.put("localeIdentifier", locale)
            if (parseUser.objectId != null) parseUser.saveInBackground()
        }
    }

    /** Online queries go to the server first and fall back to the last answer; offline ones read the cache. */
    fun applyNetworkPolicy(query: ParseQuery<*>) {
        val online = NetworkUtils.isConnected(Parse.getApplicationContext())
        query.cachePolicy = if (online) ParseQuery.CachePolicy.NETWORK_ELSE_CACHE else ParseQuery.CachePolicy.CACHE_ELSE_NETWORK
    }

    fun filterActiveOnly(query: ParseQuery<ParseObject>) {
        // Admins also see the markers still waiting for approval.
        if (!isAdmin()) query.whereEqualTo("active", true)
    }

    /** -1: no account has this email, 0: its email is not verified yet, 1: verified. Blocks: call off the main thread. */
    fun fetchEmailVerified(email: String): Int {
        val users = ParseUser.getQuery().whereEqualTo("email", email).find()
        return if (users.isEmpty()) -1 else if (users[0].getBoolean("emailVerified")) 1 else 0
    }

    /** Asks the server to mail the verification link again. Blocks: call off the main thread. */
    fun sendVerificationEmail(email: String) {
        val body = RequestBody.create(MediaType.parse("application/json"), JSONObject().put("email", email).toString())
        val request = Request.Builder().url(server.trimEnd('/') + "/verificationEmailRequest")
            .header("X-Parse-Application-Id", appId).post(body).build()
        OkHttpClient().newCall(request).execute().close()
    }

    /** Whether the server still holds this login's session (another device may have ended it). */
    fun countActiveSessions(callback: (Boolean?) -> Unit) {
        val u = user ?: return
        thread { val ok = validateSession(u).first; mainHandler.post { callback(ok) } }
    }

    /** Checks the new login's session on the server; a session the server no longer holds signs the user out. */
    fun fetchSessions(context: Context) {
        countActiveSessions { ok -> if (ok == false) setCurrentUser(null) }
    }

    fun countActiveMarkersByAuthor(authorId: String?): Int = try {
        ParseQuery.getQuery<ParseObject>("Marker")
            .whereEqualTo("author", ParseObject.createWithoutData(ParseUser::class.java, authorId))
            .whereEqualTo("active", true).whereNotEqualTo("delete", true).count()
    } catch (e: ParseException) {
        -1
    }

    fun fetchMarkersByAuthor(author: ParseUser?, callback: (List<ParseObject?>?) -> Unit) {
        ParseQuery.getQuery<ParseObject>("Marker").whereEqualTo("author", author)
            .whereNotEqualTo("delete", true).setLimit(1000)
            .findInBackground { list, e -> callback(if (e == null) list else null) }
    }

    /**
     * The server's picture of a marker entry "SERVER:<name>": the Picture row with that name, whose
     * "image" file holds the picture. Nothing is called when there is none or the query fails.
     */
    fun fetchPicture(entry: String, callback: (ParseObject) -> Unit) {
        val query = ParseQuery.getQuery<ParseObject>("Picture").whereEqualTo("name", entry.removePrefix("SERVER:"))
        applyNetworkPolicy(query)
        query.getFirstInBackground { o, e -> if (e == null && o != null) callback(o) }
    }

    /** A community marker as the app keeps it; its author's name is remembered for labels. */
    fun toMarker(o: ParseObject): Marker {
        val location = o.getParseGeoPoint("location")
        val marker = Marker().setLocation(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
            .setName(o.getString("name")).setDescription(o.getString("description")).setIcon(o.getInt("iconID"))
        marker.key = o.getString("key") ?: o.objectId
        marker.objectId = o.objectId
        marker.height = o.getDouble("height")
        marker.shape = o.getString("shape")
        marker.tags = o.getString("tags")
        marker.photos = o.getString("photos")
        marker.isPublic = true
        marker.isApproved = o.getBoolean("active")
        val author = o.getParseUser("author")
        if (author != null) {
            marker.author = author.objectId
            if (author.isDataAvailable && author.username != null) userNames[author.objectId] = author.username
        }
        return marker
    }

    private fun putMarker(o: ParseObject, marker: Marker) {
        o.put("location", ParseGeoPoint(marker.latitude, marker.longitude))
        marker.name?.let { o.put("name", it) }
        marker.description?.let { o.put("description", it) }
        o.put("iconID", marker.icon)
        o.put("key", marker.key)
        o.put("height", marker.height)
        marker.shape?.let { o.put("shape", it) }
        marker.tags?.let { o.put("tags", it) }
        marker.photos?.let { o.put("photos", it) }
    }

    /**
     * Publishes a local marker as the current user's. An admin's marker shows at once, others wait
     * for approval. With inBackground false the call blocks until the server has it.
     */
    fun saveMarker(context: Context, marker: Marker, inBackground: Boolean) {
        val o = if (marker.objectId != null) ParseObject.createWithoutData("Marker", marker.objectId) else ParseObject("Marker")
        putMarker(o, marker)
        user?.let { o.put("author", it) }
        o.put("active", isAdmin())
        o.put("delete", false)
        if (inBackground) o.saveInBackground { e -> if (e == null) { marker.objectId = o.objectId; DataManager.save(marker) } } else o.save()
        marker.objectId = o.objectId
        marker.author = user?.objectId
        marker.isPublic = true
    }

    /** Sends a published marker's changes to the server. */
    fun syncMarker(marker: Marker, callback: (Exception?) -> Unit) {
        val o = ParseObject.createWithoutData("Marker", marker.objectId)
        putMarker(o, marker)
        o.saveInBackground { e -> callback(e) }
    }

    /** The owner asks for removal; the marker stays until a moderator deletes it. */
    fun markForDeletion(marker: Marker, callback: (Exception?) -> Unit) {
        val o = ParseObject.createWithoutData("Marker", marker.objectId)
        o.put("delete", true)
        o.saveInBackground { e -> callback(e) }
    }

    fun deleteMarker(marker: Marker, callback: (Exception?) -> Unit) {
        ParseObject.createWithoutData("Marker", marker.objectId).deleteInBackground { e -> callback(e) }
    }

    /** Whether the order was refunded (class "Refund", by order number). */
    @Throws(ParseException::class)
    fun hasRefundForOrder(orderNo: String?): Boolean =
        orderNo != null && ParseQuery.getQuery<ParseObject>("Refund").whereEqualTo("order_no", orderNo).count() > 0

    /** Records the account's ephemeris orders (oldest first) on the device; any one unlocks it. */
    fun processEphemerisPurchases(context: Context, purchases: List<billing.PurchaseRecord>) {
        purchase.ElevationProfile(context).recordOrders("ephemeris", purchases)
    }

    /** Records the 3D-model subscription orders of the user userId on the device. */
    @Suppress("UNUSED_PARAMETER")
    fun applyModelPurchases(context: Context, userId: String, purchases: List<billing.PurchaseRecord>) {
        purchase.ElevationProfile(context).recordOrders("model", purchases)
    }

    /** Records the explorer subscription orders of the user userId on the device. */
    @Suppress("UNUSED_PARAMETER")
    fun applyExplorerPurchases(context: Context, userId: String, purchases: List<billing.PurchaseRecord>) {
        purchase.ElevationProfile(context).recordOrders("explorer", purchases)
    }

    /** Whether the server's users flagged the marker: marked not safe for work, or not approved. */
    fun isMarkerFlag(marker: Marker): Boolean = marker.nsfw || !marker.isApproved

    /** A tutorial video (class "Video"). */
    fun toLocationEntry(o: ParseObject): LocationEntry =
        LocationEntry(o.getString("key") ?: o.objectId, o.getString("title"), o.getString("url"), o.getString("locale") ?: "")

    /** One entry per video: the one in the most specific locale ("zh_CN" before "zh"). */
    fun dedupeViaInstance(entries: MutableList<LocationEntry>): List<LocationEntry> =
        entries.groupBy { it.key }.values.map { same -> same.maxByOrNull { it.locale.length }!! }

    /** Runs action when the network is up and a user is signed in; otherwise says why not. */
    fun runCallback(activity: Activity, titleRes: Int, action: () -> Unit) {
        when {
            !NetworkUtils.isConnected(activity) -> DialogHelper.showMessage(activity, titleRes, StringRes.toast_no_network, StringRes.action_close)
            !isLoggedIn(true) -> DialogHelper.showMessage(activity, titleRes, StringRes.error_invalid_session, StringRes.action_close)
            else -> action()
        }
    }

    private fun ownRecords(className: String, u: ParseUser?): ParseQuery<ParseObject> =
        ParseQuery.getQuery<ParseObject>(className).whereEqualTo("user", u).setLimit(1000)

    private fun count(className: String, u: ParseUser?): Int =
        if (u == null) -1 else try { ownRecords(className, u).count() } catch (e: ParseException) { -1 }

    /** The user's plans kept on the server (class "UserPlan"); -1 when unknown. */
    fun countUserPlans(u: ParseUser?): Int = count("UserPlan", u)

    /** The user's own markers kept on the server (class "UserMarker"); -1 when unknown. */
    fun countUserMarkers(u: ParseUser?): Int = count("UserMarker", u)

    /** Runs work off the main thread, then done with its error (null on success) on the main thread. */
    private fun inBackground(done: (Exception?) -> Unit, work: () -> Unit) {
        thread {
            val error = try { work(); null } catch (e: Exception) { e }
            mainHandler.post { done(error) }
        }
    }

    private fun reportError(activity: Activity, e: Exception?) {
        if (e != null) Toast.makeText(activity, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show()
    }

    /** Copies the user's server markers that this device lacks into the local markers. */
    fun loadUserMarkers(activity: Activity, userId: String?, callback: () -> Unit) {
        inBackground({ e -> reportError(activity, e); callback() }) {
            val u = ParseObject.createWithoutData(ParseUser::class.java, userId)
            val local = DataManager.markerBox().query().build().find().map { it.key }.toSet()
            for (o in ownRecords("UserMarker", u).find()) {
                val marker = toMarker(o)
                marker.objectId = null
                marker.isPublic = false
                if (marker.key !in local) DataManager.save(marker)
            }
        }
    }

    private fun confirmSync(activity: Activity, titleRes: Int, upload: () -> Unit, download: (() -> Unit)?) {
        val message = activity.getString(StringRes.help_profile_sync)
        if (download == null) {
            DialogHelper.showConfirmDialog(activity, titleRes, message, upload, StringRes.action_upload, {}, StringRes.action_cancel)
        } else {
            DialogHelper.showChoiceDialog(activity, activity.getString(titleRes), message, upload, StringRes.action_upload, {}, StringRes.action_cancel, download, StringRes.action_download)
        }
    }

    /** Saves the device's own markers under the user on the server, or brings the server's ones here. */
    fun showSyncMarkersDialog(activity: Activity, callback: () -> Unit) {
        val u = user ?: return
        confirmSync(activity, StringRes.title_sync_user_markers, {
            inBackground({ e -> reportError(activity, e); callback() }) {
                val stored = ownRecords("UserMarker", u).find().associateBy { it.getString("key") }
                for (marker in DataManager.markerBox().query().build().find()) {
                    if (marker.isPublic) continue
                    val o = stored[marker.key] ?: ParseObject("UserMarker").also { it.put("user", u) }
                    putMarker(o, marker)
                    o.save()
                }
            }
        }, { loadUserMarkers(activity, u.objectId, callback) })
    }

    /** Saves the device's plans under the user on the server (class "UserPlan", the plan as JSON). */
    fun showSyncPlansDialog(activity: Activity, callback: () -> Unit) {
        val u = user ?: return
        confirmSync(activity, StringRes.title_sync_user_plans, {
            inBackground({ e -> reportError(activity, e); callback() }) {
                val stored = ownRecords("UserPlan", u).find().associateBy { it.getLong("uuid") }
                for (plan in DataManager.loadPlans()) {
                    PlanSerializer.ensureIdentity(plan)
                    val o = stored[plan.uuid] ?: ParseObject("UserPlan").also { it.put("user", u); it.put("uuid", plan.uuid) }
                    plan.name?.let { o.put("name", it) }
                    o.put("data", PlanSerializer.toJson(plan, true, true).toString())
                    o.save()
                }
            }
        }, null)
    }

    /**
     * Saves the settings under the user on the server (callback false and their count), or takes the
     * server's copy (callback true and its count, 0 when there is none). Account keys stay on the device.
     */
    fun showSyncSettingsDialog(activity: Activity, callback: (Boolean, Int) -> Unit) {
        val u = user ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val accountKeys = setOf("userName", "email", "password", KEY_SERVER, KEY_APP_ID)
        var count = 0
        confirmSync(activity, StringRes.action_settings, {
            inBackground({ e -> reportError(activity, e); callback(false, count) }) {
                val o = ownRecords("UserSettings", u).find().firstOrNull() ?: ParseObject("UserSettings").also { it.put("user", u) }
                val json = JSONObject()
                for ((key, value) in prefs.all) if (key !in accountKeys && value !is Set<*>) json.put(key, value)
                count = json.length()
                o.put("data", json.toString())
                o.save()
            }
        }, {
            inBackground({ e -> reportError(activity, e); callback(true, count) }) {
                val json = ownRecords("UserSettings", u).find().firstOrNull()?.getString("data")?.let { JSONObject(it) } ?: return@inBackground
                val editor = prefs.edit()
                for (key in json.keys()) {
                    if (key in accountKeys) continue
                    when (val value = json.get(key)) {
                        is Boolean -> editor.putBoolean(key, value)
                        is Int -> if (prefs.all[key] is Long) editor.putLong(key, value.toLong()) else if (prefs.all[key] is Float) editor.putFloat(key, value.toFloat()) else editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Number -> editor.putFloat(key, value.toFloat())
                        else -> editor.putString(key, value.toString())
                    }
                    count++
                }
                editor.apply()
            }
        })
    }

    /** Deletes everything the user keeps on the server, then the account itself. */
    fun deleteAllUserDataAsync(callback: (Exception?) -> Unit) {
        val u = user ?: return
        inBackground(callback) {
            for (className in listOf("UserPlan", "UserMarker", "UserSettings")) ParseObject.deleteAll(ownRecords(className, u).find())
            ParseObject.deleteAll(ParseQuery.getQuery<ParseObject>("Marker").whereEqualTo("author", u).setLimit(1000).find())
            u.delete()
        }
    }
}
