/*
 * Each touch on the street view first tries to close menus. Only when closeMenus returns false is
 * the event passed to the street-view finder, whose result is returned; otherwise the touch is not
 * consumed.
 */
package com.dorvodor.photographertools.common

import android.view.MotionEvent
import android.view.View

class StreetViewTouchListener(private val activity: MainActivity): View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (!activity.closeMenus()) {
            // Both the finder and the event are force-unwrapped here.
            return MainActivity.getStreetViewFinder(activity)!!.handleTouch(activity, event!!)
        } else
            return false
    }
}
