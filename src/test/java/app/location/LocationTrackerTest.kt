package app.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.config.LocationMode
import app.listener.LocationLifecycle
import app.source.GpsSource
import com.dorvodor.photographertools.common.SingleLocationListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    @After
    fun forgetListeners() {
        LocationTracker.clearListeners()
    }

    @Test
    fun aGpsFixReachesASingleLocationListenerOnce() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val client = LocationEngine.getInstance(context).createClient(GpsSource()).withMode(LocationMode.NAVIGATION)
        client.requestUpdates(object : LocationLifecycle {
            override fun dispatchLocation(location: Location) = LocationTracker.notifyLocationChanged(location)
        })

        val fixes = ArrayList<Location>()
        LocationTracker.addLocationListener(SingleLocationListener(null, -1, { fixes.add(it) }, {}))
        for (lat in listOf(32.7157, 32.7341)) {
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = -117.1611
                time = System.currentTimeMillis()
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        client.release()

        assertEquals(listOf(32.7157), fixes.map { it.latitude })
        assertEquals(32.7341, client.lastLocation()!!.latitude, 1e-9)
    }
}
