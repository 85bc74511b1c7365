package app.time

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.core.content.ContextCompat
import ephemeris.geo.GeoPoint
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Device services the screens ask about: the network, installed apps, the camera, storage
 * permissions, the app's languages, and haptic feedback. The feedback members (performFeedback,
 * performLongClickFeedback, feedback, showTimeHint) are one short vibration of the window under
 * four names; they need no permission and do nothing for a context without a window.
 */
object NetworkUtils {

    /** True when a network with internet access is connected. */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun isConnected(context: Context): Boolean = isNetworkAvailable(context)

    fun isOnline(context: Context): Boolean = isNetworkAvailable(context)

    fun isAppInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun hasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * True when pictures can be read without asking: the image permission of the running Android
     * version (READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE before) is already granted.
     */
    fun canSkipStoragePermission(context: Context): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_IMAGES
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Marks the pictures screen's result as changed, so the screen that opened it reloads them.
     */
    fun notifyPicturesChanged(context: Context) {
        findActivity(context)?.setResult(Activity.RESULT_OK)
    }

    /**
     * Opens the point in a map app, labelled with text and the time. Returns false when there is
     * no point or no app to show it.
     */
    fun showLocation(context: Context, point: GeoPoint?, time: Date, text: String): Boolean {
        if (point == null) return false
        val label = text + " " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(time)
        val uri = Uri.parse("geo:0,0?q=" + point.latitude + "," + point.longitude + "(" + Uri.encode(label) + ")")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    fun performFeedback(context: Context) {
        vibrate(context, HapticFeedbackConstants.LONG_PRESS)
    }

    fun performLongClickFeedback(context: Context) = performFeedback(context)

    fun feedback(context: Context) = performFeedback(context)

    fun showTimeHint(context: Context) = performFeedback(context)

    /** A vibration that marks an input error. */
    fun signalError(context: Context) {
        vibrate(
            context,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
        )
    }

    private fun vibrate(context: Context, feedback: Int) {
        val view = findActivity(context)?.window?.decorView ?: return
        @Suppress("DEPRECATION")
        view.performHapticFeedback(feedback, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    }

    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c != null) {
            if (c is Activity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * The languages the app can be set to. Entry 0 (null) follows the device; entries 1 to 15 are
     * fully translated, 15 being traditional Chinese; later entries are partly translated. The
     * Chinese entries are the Locale constants themselves, so they can be told apart by identity.
     */
    fun supportedLocales(): Array<Locale?> = LOCALES

    private val LOCALES: Array<Locale?> = arrayOf(
        null,
        Locale.ENGLISH,
        Locale.GERMAN,
        Locale.FRENCH,
        Locale.ITALIAN,
        Locale("es"),
        Locale("pt"),
        Locale("nl"),
        Locale("pl"),
        Locale("ru"),
        Locale("cs"),
        Locale("sv"),
        Locale.JAPANESE,
        Locale.KOREAN,
        Locale.SIMPLIFIED_CHINESE,
        Locale.TRADITIONAL_CHINESE,
        Locale("da"),
        Locale("fi"),
        Locale("nb"),
        Locale("tr"),
        Locale("uk")
    )

    /**
     * Applies the language stored under key (a Locale's toString(), such as "de" or "zh_TW") to
     * the context's resources; an empty or missing value means the device language.
     */
    fun applyLanguage(context: Context, preferences: SharedPreferences, key: String) {
        val value = preferences.getString(key, null)
        val locale = if (value.isNullOrEmpty()) {
            Locale.getDefault()
        } else {
            val parts = value.split("_")
            if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
        }
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
