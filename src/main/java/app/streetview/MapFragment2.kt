/*
 * Fragment that inflates the Google map layout into a given container; with a container and
 * attachToRoot set, inflate returns that container rather than the new view.
 */
package app.streetview

import android.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes

class MapFragment2 : Fragment() {
    fun inflateMap(inflater: LayoutInflater, container: ViewGroup?): View {
        val mapView = inflater.inflate(mapLayoutId, container, true)
        return mapView
    }

    companion object {
        private val mapLayoutId = LayoutRes.fragment_map_google
        val mapLayoutIdAlt = IdRes.fragment_map_google
    }
}
