/*
 * Runs a panel that filters private hotspots by type, subject and a camera or scene map region,
 * and shows the search state on the map. attach inflates the layout and wires every control, so it
 * must run before any picker is applied, because those steps dereference activity with !!. Each
 * control handler writes its filter into LandmarkSync, then calls refreshSearch to set map routes
 * or start a fetch, then calls updateView to redraw the panel from that shared state. updateView
 * and refreshSearch use the same gate: only in the default map mode with
 * UserSession.ensureLoggedIn(false) true does searching happen or the search status show.
 */
package app.ephemeris

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import app.admin.ParseUtils as UserSession
import app.location.MapController
import settings.AppSettings as LandmarkParser
import clustering.Cluster
import map.MapMode
import text.StringFormatter
import app.time.DialogHelper
import app.time.ToastHelper
import com.paulrybitskyi.valuepicker.ValuePickerView
import com.paulrybitskyi.valuepicker.model.Item
import com.paulrybitskyi.valuepicker.model.PickerItem
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes

class PrivateHotspotPanel {

    /**
     * Set by attach and read only by the picker apply steps.
     */
    private var activity: MainActivity? = null

    /**
     * Null until attach inflates the layout; updateView does nothing while it is null.
     */
    var panelView: View? = null
        private set

    fun attach(activity: MainActivity) {
        this.activity = activity
        // Inflated with no parent, so the caller decides where panelView is placed.
        panelView = activity.layoutInflater.inflate(LayoutRes.ephemeris_private_hotspot, null)
        if (panelView != null) {
            panelView!!.findViewById<View>(IdRes.text_type).setOnClickListener { it -> onTypeClick(it) }
            panelView!!.findViewById<View>(IdRes.text_subject).setOnClickListener { it -> onSubjectClick(it) }

            (panelView!!.findViewById<View>(IdRes.text_camera) as CheckBox)
                .setOnCheckedChangeListener { it, isChecked ->
                    onCameraTargetToggled(
                        it,
                        isChecked
                    )
                }
            panelView!!.findViewById<View>(IdRes.icon_target_camera)
                .setOnClickListener { it -> onCameraTargetClick(activity, it) }

            (panelView!!.findViewById<View>(IdRes.text_scene) as CheckBox)
                .setOnCheckedChangeListener { it, isChecked ->
                    onSceneTargetToggled(
                        it,
                        isChecked
                    )
                }
            panelView!!.findViewById<View>(IdRes.icon_target_scene)
                .setOnClickListener { it -> onSceneTargetClick(activity, it) }

            // Both clear buttons run this same lambda, so either button clears the camera region
            // and the scene region together.
            val refreshView = { it: View -> clearAllTargets(it) }
            panelView!!.findViewById<ImageButton>(IdRes.icon_clear_camera)
                .setOnClickListener { it -> onClearCameraClick(refreshView, it) }
            panelView!!.findViewById<ImageButton>(IdRes.icon_clear_scene)
                .setOnClickListener { it -> onClearSceneClick(refreshView, it) }
            panelView!!.findViewById<View>(IdRes.help)
                .setOnClickListener { it -> onHelpClick(it) }
        }
    }

    fun updateView() {
        panelView?.let { panelView ->
            val resources = panelView.resources
            // The current filterMode and timeFilter are used directly as indexes into the string
            // arrays. A value outside an array's range throws, so those fields must hold ids taken
            // from the pickers, which are array indexes.
            panelView.findViewById<TextView>(IdRes.text_type).text =
                resources.getStringArray(ArrayRes.hotspot_types).let { types ->
                    types[LandmarkSync.filterMode]
                }
            panelView.findViewById<TextView>(IdRes.text_subject).text =
                resources.getStringArray(ArrayRes.hotspot_subjects).let { subjects ->
                    subjects[LandmarkSync.timeFilter]
                }
            val root = panelView.findViewById<View>(IdRes.search)
            val root2 = panelView.findViewById<View>(IdRes.explorer_message)
            // Check state follows the enabled flag, and text colour follows whether a region is
            // set. For example, camera enabled with no cameraFilterRegion shows checked in the
            // editable colour, and once a region is stored it shows in the active colour.
            panelView.findViewById<CheckBox>(IdRes.text_camera).apply {
                isChecked = LandmarkSync.isCameraEnabled()
                setTextColor(
                    resources.getColor(
                        if (LandmarkSync.cameraFilterRegion == null) ColorRes.editable_value
                        else ColorRes.active_value
                    )
                )
            }
            panelView.findViewById<CheckBox>(IdRes.text_scene).apply {
                isChecked = LandmarkSync.isSceneEnabled()
                setTextColor(
                    resources.getColor(
                        if (LandmarkSync.sceneFilterRegion == null) ColorRes.editable_value
                        else ColorRes.active_value
                    )
                )
            }
            // The clear icons appear only while their region is set, so there is nothing to clear
            // otherwise.
            panelView.findViewById<View>(IdRes.icon_clear_camera).visibility =
                if (LandmarkSync.cameraFilterRegion == null) View.GONE else View.VISIBLE
            panelView.findViewById<View>(IdRes.icon_clear_scene).visibility =
                if (LandmarkSync.sceneFilterRegion == null) View.GONE else View.VISIBLE

            MainActivity.shared.run {
                // Outside the default map mode, or when ensureLoggedIn(false) fails, the feature
                // message replaces the search row, and tapping it opens the help dialog.
                if (mapMode != MapMode.defaultMode() || !UserSession.ensureLoggedIn(false)) {
                    root2.visibility = View.VISIBLE
                    val message = StringFormatter.format(
                        resources.getString(StringRes.message_feature_required),
                        resources.getString(StringRes.text_feature_explorer)
                    )
                    root2.findViewById<TextView>(IdRes.message).run {
                        text = message
                        setOnClickListener { context ->
                            onFeatureMessageClick(context)
                        }
                    }
                    root.visibility = View.GONE
                } else {
                    root2.visibility = View.GONE
                    root.visibility = View.VISIBLE
                    root.findViewById<TextView>(IdRes.tap_to_search).apply {
                        // The same TextView is reused on every update, so the old listener is
                        // dropped first. Only the zoom-in case adds one back; a stale
                        // move-to-location tap would otherwise outlive that state.
                        setOnClickListener(null)
                        if (map!!.isVisible) {
                            // Checked in order: zoomed out too far comes first, then a search in
                            // progress or hotspots already in view, and only then the result
                            // count. A map that is not visible skips all three and shows the
                            // change-map error.
                            when {
                                isBelowCityZoom -> {
                                    setText(
                                        StringFormatter.format(
                                            resources.getString(StringRes.message_zoom_in_map),
                                            resources.getString(StringRes.text_item_landmark)
                                        )
                                    )
                                    setTextColor(resources.getColor(ColorRes.alert_color_warning_background))
                                    setOnClickListener { context ->
                                        moveMapToLocation(context)
                                    }
                                }
                                LandmarkSync.isSearching() || LandmarkSync.hasHotspotsInView() -> {
                                    text = resources.getString(StringRes.text_searching)
                                    setTextColor(resources.getColor(ColorRes.alert_color_warning_background))
                                }
                                else -> {
                                    // The return value is discarded here; showSearchResultCount
                                    // then reads cameraClusters and sceneClusters directly.
                                    LandmarkSync.getVisibleHotspots()
                                    showSearchResultCount(this)
                                }
                            }
                        } else {
                            setText(StringRes.message_change_map_for_heatmap)
                            setTextColor(resources.getColor(ColorRes.error_value))
                        }
                    }
                }
            }
        }
    }

    fun refreshSearch() {
        MainActivity.shared.run {
            // Same gate as updateView, so no routes are set and no fetch starts while the feature
            // message is showing.
            if (mapMode != MapMode.defaultMode() || !UserSession.ensureLoggedIn(false)) return@run

            // When not searching, routes come straight from the visible hotspots. While searching,
            // a fetch starts only if no hotspots are in view yet and the map is zoomed in as the
            // page asks: a wider view would query each of its hundreds of 1° tiles at once.
            if (!LandmarkSync.isSearching()) {
                map!!.setRoutes(LandmarkSync.getVisibleHotspots())
            } else if (!LandmarkSync.hasHotspotsInView() && !isBelowCityZoom) {
                // The callback runs onVisibleHotspotsFetched, which redraws the panel once results
                // arrive.
                LandmarkSync.fetchVisibleHotspots { clusters ->
                    onVisibleHotspotsFetched(clusters)
                }
            }
        }
    }

    private fun onVisibleHotspotsFetched(clusters: List<*>?) {
        // A null result skips setting routes but still redraws, so the searching text can update.
        // Routes are set only if searching has stopped by the time the callback runs.
        clusters?.also {
            if (!LandmarkSync.isSearching()) {
                MainActivity.shared.map!!.setRoutes(LandmarkSync.getVisibleHotspots())
            }
        }
        updateView()
    }

    private fun onTypeClick(view: View) {
        showTypePicker(view.context)
    }

    private fun onSubjectClick(view: View) {
        showSubjectPicker(view.context)
    }

    /**
     * refreshSearch comes before updateView so the redraw reflects any routes or fetch the toggle
     * just started.
     */
    private fun onCameraTargetToggled(it: CompoundButton, isChecked: Boolean) {
        LandmarkSync.setCameraEnabled(isChecked)
        refreshSearch()
        updateView()
    }

    private fun onCameraTargetClick(activity: MainActivity, view: View) {
        MainActivity.shared.run {
            // Storing the visible region as the camera region drops any scene region, so at most
            // one of the two regions is set after this call. A toast then tells the user the
            // visible map became the target.
            LandmarkSync.cameraFilterRegion = map!!.visibleRegion
            LandmarkSync.sceneFilterRegion = null
            LandmarkSync.setSceneEnabled(true)
        }
        refreshSearch()
        updateView()

        StringFormatter.format(
            view.resources.getString(StringRes.message_visible_map_as_target),
            view.resources.getString(StringRes.text_camera)
        ).also { message ->
            ToastHelper.show(
                activity, message
            )
        }
    }

    private fun onSceneTargetToggled(it: CompoundButton, isChecked: Boolean) {
        LandmarkSync.setSceneEnabled(isChecked)
        refreshSearch()
        updateView()
    }

    private fun onSceneTargetClick(activity: MainActivity, view: View) {
        MainActivity.shared.run {
            // Mirrors onCameraTargetClick with the roles swapped: the scene region takes the
            // visible map, the camera region is cleared, and the camera flag is switched on.
            LandmarkSync.sceneFilterRegion = map!!.visibleRegion
            LandmarkSync.cameraFilterRegion = null
            LandmarkSync.setCameraEnabled(true)
        }
        refreshSearch()
        updateView()

        StringFormatter.format(
            view.resources.getString(StringRes.message_visible_map_as_target),
            view.resources.getString(StringRes.text_scene)
        ).also { message ->
            ToastHelper.show(
                activity, message
            )
        }
    }

    /**
     * Clears both regions whichever clear button was pressed, then refreshes the search and
     * redraws.
     */
    private fun clearAllTargets(view: View) {
        LandmarkSync.sceneFilterRegion = null
        LandmarkSync.cameraFilterRegion = null
        refreshSearch()
        updateView()
    }

    private fun onClearCameraClick(refreshView: (View) -> Unit, view: View) {
        refreshView.invoke(view)
    }

    private fun onClearSceneClick(refreshView: (View) -> Unit, view: View) {
        refreshView.invoke(view)
    }

    private fun onHelpClick(view: View) {
        showHotspotHelp(view.context)
    }

    private fun moveMapToLocation(it: View) {
        // With no stored last location, both coordinates become NaN before they are passed to
        // easeTo. The speed argument is the city-level speed from getSpeed minus 2.
        LandmarkParser.lastLatLng.let { latlng ->
            MainActivity.shared.run {
                map!!.easeTo(
                    latlng?.latitude ?: Double.NaN,
                    latlng?.longitude ?: Double.NaN,
                    -1.0f,
                    map!!.getSpeed(MapController.ScaleLevel.City) - 2, -1.0f
                )
            }
        }
    }

    private fun onFeatureMessageClick(context: View) {
        showHotspotHelp(context.context)
    }

    /**
     * Both the help button and the feature-required message lead here.
     */
    private fun showHotspotHelp(context: Context) {
        DialogHelper.showAlert(
            context,
            StringRes.ephemeris_pages_hotspot,
            context.getString(StringRes.help_private_hotspot_steps),
            StringRes.action_close
        )
    }

    private fun showSearchResultCount(s: TextView) {
        // Both cluster lists are sorted in place with !!, so a null list throws. Lists of zero or
        // one item are left unsorted.
        val cameraClusters = LandmarkSync.cameraClusters!!
        if (cameraClusters.size > 1) {
            cameraClusters.sortWith(SpotSizeComparator())
        }
        val sceneClusters = LandmarkSync.sceneClusters!!
        if (sceneClusters.size > 1) {
            sceneClusters.sortWith(SpotSizeComparatorAlt())
        }
        // The total counts camera and scene clusters together; for example, 3 camera and 2 scene
        // clusters give 5, which shotsLabel turns into the label used in the found message.
        val size = LandmarkSync.cameraClusters!!.size + LandmarkSync.sceneClusters!!.size
        val sizeStr = EphemerisFragment.viewBinder.shotsLabel(panelView!!.context, size)
        // With no results the text switches to the none-found message in the secondary colour and
        // any tap handler is removed. The label is still computed for 0 but is not shown in that
        // branch.
        if (size == 0) {
            panelView?.let { view ->
                s.text = StringFormatter.format(
                    view.resources.getString(StringRes.message_found_none_on_map),
                    view.resources.getString(StringRes.text_hotspot)
                )
                s.setTextColor(view.resources.getColor(ColorRes.secondary_value))
            }
            s.setOnClickListener(null)
        } else {
            panelView?.let { view ->
                s.text = StringFormatter.format(
                    view.resources.getString(StringRes.message_found_on_map),
                    sizeStr
                )
                s.setTextColor(view.resources.getColor(ColorRes.info))
            }
        }
    }

    private fun applySubjectPicker(view: ValuePickerView) {
        // The selection is applied inside the activity's runInEphemerisSession. activity is null
        // until attach runs, and the !! throws in that case.
        activity!!.runInEphemerisSession {
            applySubjectSelection(view)
        }
    }

    private fun applySubjectSelection(view: ValuePickerView) {
        // A picker with no selected item changes nothing. Otherwise its id, which is an index into
        // hotspot_subjects, becomes timeFilter, and the search is refreshed and the panel redrawn.
        view.selectedItem?.run {
            LandmarkSync.timeFilter = id
            refreshSearch()
            updateView()
        }
    }

    private fun applyTypePicker(view: ValuePickerView) {
        activity!!.runInEphemerisSession {
            applyTypeSelection(view)
        }
    }

    private fun applyTypeSelection(view: ValuePickerView) {
        // Same flow as applySubjectSelection, with the id taken as an index into hotspot_types and
        // stored as filterMode.
        view.selectedItem?.run {
            LandmarkSync.filterMode = id
            refreshSearch()
            updateView()
        }
    }

    private fun showTypePicker(context: Context) {
        val builder = AlertDialog.Builder(context)
        val layout = View.inflate(context, LayoutRes.single_picker, null)
        builder.setView(layout)

        val view = layout.findViewById<ValuePickerView>(IdRes.picker)
        // Each item's id is its array index, so choosing the third entry stores 2 in filterMode.
        // That keeps updateView's array lookup in range.
        val choices = mutableListOf<Item>()
        val types = layout.resources.getStringArray(ArrayRes.hotspot_types)
        for (index in types.indices) {
            choices.add(PickerItem(index, types[index]))
        }
        view.setItems(choices)
        // If filterMode matches no item, the picker starts on the first entry, but filterMode
        // itself is not changed until the user selects something.
        view.setSelectedItem(
            findItemById(choices, LandmarkSync.filterMode, 0)
        )
        // Every selection is applied at once, not when the dialog closes.
        view.setOnItemSelectedListener { item ->
            onTypeItemSelected(
                view,
                item
            )
        }

        builder.setTitle(StringRes.text_hotspot_type)
        // The close button's handler is empty, so pressing it only dismisses the dialog; the
        // selection has already been applied.
        builder.setPositiveButton(StringRes.action_close) { dialog, which ->
            onTypeDialogClose(
                dialog,
                which
            )
        }
        builder.create().show()
    }

    private fun onTypeItemSelected(
        view: ValuePickerView,
        item: Item
    ) {
        applyTypePicker(view)
    }

    /**
     * Intentionally empty: selections are applied as they happen, so closing has nothing left to
     * do.
     */
    private fun onTypeDialogClose(dialog: DialogInterface, which: Int) {}

    private fun showSubjectPicker(context: Context) {
        val builder = AlertDialog.Builder(context)
        val layout = View.inflate(context, LayoutRes.single_picker, null)
        builder.setView(layout)

        val view = layout.findViewById<ValuePickerView>(IdRes.picker)
        val choices = mutableListOf<Item>()
        val subjects = layout.resources.getStringArray(ArrayRes.hotspot_subjects)
        for (index in subjects.indices) {
            choices.add(PickerItem(index, subjects[index]))
        }
        view.setItems(choices)
        // Works like the type picker: starts on timeFilter's item, or the first entry if none
        // matches, and applies each selection immediately.
        view.setSelectedItem(findItemById(choices, LandmarkSync.timeFilter, 0))
        view.setOnItemSelectedListener { item ->
            onSubjectItemSelected(
                view,
                item
            )
        }

        builder.setTitle(StringRes.text_hotspot_subject)
        builder.setPositiveButton(StringRes.action_close) { dialog, which ->
            onSubjectDialogClose(
                dialog,
                which
            )
        }
        builder.create().show()
    }

    private fun onSubjectItemSelected(
        view: ValuePickerView,
        item: Item
    ) {
        applySubjectPicker(view)
    }

    /**
     * Intentionally empty, as in onTypeDialogClose.
     */
    private fun onSubjectDialogClose(dialog: DialogInterface, which: Int) {}

    companion object {
        /**
         * Linear search for the first item whose id equals id, falling back to items[def]. For
         * example, with ids 0..3, an id of 7 returns items[0]. An empty list, or def out of range,
         * throws.
         */
        fun findItemById(
            items: List<Item>,
            id: Int,
            def: Int
        ): Item {
            for (item in items) {
                if (item.id == id) return item
            }
            return items[def]
        }
    }

    // Orders clusters by size, largest first.
    internal class SpotSizeComparator : Comparator<Any> {
        override fun compare(l: Any, r: Any): Int {
            // Both arguments are cast to Cluster, so any other element type throws. Passing r
            // before l reverses the order: for sizes 2 and 5, compareValues(5, 2) is positive,
            // which puts the size-5 cluster first.
            return compareValues((r as Cluster).size, (l as Cluster).size)
        }
    }

    // Orders clusters by size, largest first.
    internal class SpotSizeComparatorAlt : Comparator<Any> {
        override fun compare(l: Any, r: Any): Int {
            // Has the same body as SpotSizeComparator, so scene clusters are also sorted from
            // largest size to smallest.
            return compareValues((r as Cluster).size, (l as Cluster).size)
        }
    }
}
