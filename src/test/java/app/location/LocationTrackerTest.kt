/*
 * Starts the edition with fine location permission and feeds fixes through the shadow
 * LocationManager, idling the main looper after each so their delivery runs. The first test
 * follows one fix into a listener on LocationTracker, into lastLocation and onto the map's marker
 * with zIndex 1000. The second checks the following mode: while it is on, each fix becomes
 * activity.center. A returned activity result stops it, and the toolbar's My location recentres
 * the map and turns it back on. LocationTracker is shared, so its listeners are cleared after each
 * test.
 */
package app.location

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertools.common.SingleLocationListener
import com.dorvodor.photographertoolsall.EditionStart
import mapstub.StubMapView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J37 from the app's start: a fix of the device reaches the tracker's listeners and the map's my-location layer; the toolbar's My location follows it again. */
@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    @After
    fun forgetListeners() {
        LocationTracker.clearListeners()
    }

    @Test
    fun aDeviceFixReachesTheTrackerAndTheMap() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = EditionStart.start()
        val fixes = ArrayList<Location>()
        // The listener's callback collects every fix it is handed.
        LocationTracker.addLocationListener(SingleLocationListener(null, -1, { fixes.add(it) }, {}))

        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.7341
            longitude = -117.1611
            time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()

        // The lists are compared whole, so a fix delivered twice would fail here as well as a
        // missing one.
        assertEquals(listOf(32.7341), fixes.map { it.latitude })
        assertEquals(32.7341, LocationTracker.lastLocation()!!.latitude, 1e-9)
        val view = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0) as StubMapView
        // single fails when there is no marker with zIndex 1000, and also when there are several.
        val myLocation = view.items.filterIsInstance<StubMapView.Mark>().single { it.zIndex == 1000f }
        assertEquals(-117.1611, myLocation.lng, 1e-9)
    }

    @Test
    fun whileFollowingEachFixBecomesTheAppsLocation() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = EditionStart.start()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val now = System.currentTimeMillis()
        // Each call moves both the wall time and elapsedRealtimeNanos forward by the given
        // seconds, so every fix is later than the one before it.
        fun fix(latitude: Double, longitude: Double, seconds: Int) {
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                time = now + seconds * 1000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + seconds * 1_000_000_000L
            })
            shadowOf(Looper.getMainLooper()).idle()
        }

        fix(64.1466, -21.9426, 0)
        assertEquals(64.1466, activity.center.latitude, 1e-9)
        assertEquals(-21.9426, activity.center.longitude, 1e-9)

        // A return from another screen stops the following: later fixes leave the location alone.
        val ask = Intent(Intent.ACTION_GET_CONTENT)
        activity.startActivityForResult(ask, 1003)
        // A cancelled result for request 1003 is enough. Afterwards the centre stays at the first
        // fix, while lastLocation still takes the new one.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null)
        fix(65.6835, -18.1262, 1)
        assertEquals(64.1466, activity.center.latitude, 1e-9)
        assertEquals(65.6835, LocationTracker.lastLocation()!!.latitude, 1e-9)

        // The toolbar's My location follows again: the map goes to the last fix, the next fix is the location.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_my_location, 0)
        // The map moves to the last fix as soon as the menu item runs, before any new fix arrives.
        // The fix that follows sets the location again.
        assertEquals(65.6835, MainActivity.map!!.getCenter()!!.latitude, 1e-5)
        fix(66.0, -17.3, 2)
        assertEquals(66.0, activity.center.latitude, 1e-9)
    }
}
