package com.dorvodor.photographertoolsall

import android.os.Looper
import android.preference.PreferenceManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.dorvodor.photographertools.common.MainActivity as Base

/** The app's start for the tests of its jobs: the edition, its privacy notice agreed earlier. */
object EditionStart {
    /** Starts the edition with the map engine [map] chosen in its settings (null: the edition's default, Tencent). */
    fun start(map: String? = null): MainActivity {
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        preferences.putInt("showPrivacy", Base.PRIVACY_REVISION)
        if (map != null) preferences.putString("mapProvider3", map)
        preferences.commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }
}
