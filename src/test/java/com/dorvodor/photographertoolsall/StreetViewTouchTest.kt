package com.dorvodor.photographertoolsall

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dorvodor.photographertools.common.MainActivity as Base

/** J5: a touch on Street View's viewfinder first closes an open menu (StreetViewTouchListener). */
@RunWith(RobolectricTestRunner::class)
class StreetViewTouchTest {
    @Test
    fun aTouchOnStreetViewClosesTheOpenMenuFirst() {
        val activity = EditionStart.start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.menu_street_view, 0)
        // The main screen's menu is open.
        toolbar.showOverflowMenu()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(toolbar.isOverflowMenuShowing)

        val time = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        // The touch closes the menu and goes on to the panorama under the viewfinder.
        assertFalse(Base.getStreetViewFinder(activity)!!.dispatchTouchEvent(down))
        assertFalse(toolbar.isOverflowMenuShowing)
    }
}
