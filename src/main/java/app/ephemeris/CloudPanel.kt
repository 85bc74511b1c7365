/*
 * Builds and drives a panel that shows low, medium and high cloud heights and, for the sun, moon
 * or an MWC target, the distances and points linked to each cloud band. initView must run first:
 * it inflates the layout, stores the activity that every handler and updateLabels use, and wires
 * clicks that open input dialogs, a cloud-mode chooser, a help message, a location view and
 * clipboard copies. Each dialog writes its result into Cloud inside runInEphemerisSession and then
 * refreshes the time control. updateLabels reads Cloud again and rewrites every label, and
 * resolveDataSource turns the current mode and band into a GeoPoint for the long-click handlers.
 */
package app.ephemeris

import app.time.ClipboardHelper
import app.time.DialogHelper
import app.time.NetworkUtils
import app.time.TextViewHelper
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.CameraSettingsDialogs
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import time.TimeUtils
import app.ephemeris.Cloud.CloudMode
import ephemeris.geo.GeoPoint
import app.location.CoordinateUtils

class CloudPanel {
    /**
     * Null until initView has inflated the layout; getView returns this value, and updateLabels
     * does nothing while it is null.
     */
    private var panelView: View? = null
    /**
     * Set only by initView, so calling any handler or updateLabels before initView throws because
     * the lateinit property is not yet initialised.
     */
    private lateinit var activity: MainActivity

    fun getView(): View? = panelView

    /**
     * The act!! makes a null activity fail here at once instead of later inside a click handler.
     * The layout is inflated with no parent, so the caller attaches the returned view itself.
     * Every id looked up below must exist in the layout, because the results are used without null
     * checks.
     */
    fun initView(act: MainActivity?) {
        activity = act!!
        val v = activity.layoutInflater.inflate(LayoutRes.ephemeris_clouds, null)
        panelView = v
        if (v != null) {
            val cloudLow = v.findViewById<View>(IdRes.cloud_low)
            val cloudMedium = v.findViewById<View>(IdRes.cloud_medium)
            val cloudHigh = v.findViewById<View>(IdRes.cloud_high)

            cloudLow.setOnClickListener(::onLowCloudClick)
            cloudMedium.setOnClickListener(::onMediumCloudClick)
            cloudHigh.setOnClickListener(::onHighCloudClick)

            // One listener object is shared by the mode label and both hint rows, so tapping any
            // of the three opens the same cloud-mode chooser.
            val cloudCoverClick = View.OnClickListener(::onCloudCoverClick)
            // The hint labels add the fixed band letters L, M and H after the localised band
            // names.
            TextViewHelper.setText(
                v, IdRes.cloud_low_hint,
                "${activity.getString(StringRes.text_clouds_low)} (L)"
            )
            TextViewHelper.setText(
                v, IdRes.cloud_medium_hint,
                "${activity.getString(StringRes.text_clouds_medium)} (M)"
            )
            TextViewHelper.setText(
                v, IdRes.cloud_high_hint,
                "${activity.getString(StringRes.text_clouds_high)} (H)"
            )

            v.findViewById<View>(IdRes.enable_distance).setOnClickListener(cloudCoverClick)
            v.findViewById<View>(IdRes.enable_distance_hint).setOnClickListener(cloudCoverClick)
            v.findViewById<View>(IdRes.enable_distance_hint_bottom)
                .setOnClickListener(cloudCoverClick)

            // The same three height views also got short-click listeners above: a short tap edits
            // the height, and a long press opens the location for that band.
            v.findViewById<View>(IdRes.cloud_low).setOnLongClickListener(::onLowCloudLongClick)
            v.findViewById<View>(IdRes.cloud_medium)
                .setOnLongClickListener(::onMediumCloudLongClick)
            v.findViewById<View>(IdRes.cloud_high).setOnLongClickListener(::onHighCloudLongClick)

            // Long presses on the distance labels copy the band's point as text, while the height
            // labels open it through NetworkUtils.
            v.findViewById<View>(IdRes.low_distance)
                .setOnLongClickListener(::onLowDistanceLongClick)
            v.findViewById<View>(IdRes.medium_distance)
                .setOnLongClickListener(::onMediumDistanceLongClick)
            v.findViewById<View>(IdRes.high_distance)
                .setOnLongClickListener(::onHighDistanceLongClick)
            v.findViewById<View>(IdRes.help).setOnClickListener(::onHelpClick)
        }
    }

    private fun onLowCloudClick(@Suppress("UNUSED_PARAMETER") v: View) {
        val title = activity.getString(StringRes.text_cloud_height)
        val message = activity.getString(StringRes.text_input_cloud_height)
        val currValue = Cloud.lowCloudHeight()
        // The numeric bounds are 0–2 km here, 2–6 km for medium and 6–20 km for high (km, as Cloud
        // keeps heights), so the three bands meet at their edges.
        CameraSettingsDialogs.showNumericInputDialog(
            activity,
            title, message, currValue, activity.getString(StringRes.text_clouds_low), 0.0, 2.0, 2.0
        ) { newValue ->
            activity.runInEphemerisSession {
                // newValue!! throws if the dialog gives back null. Writing to Cloud and refreshing
                // the time control both happen inside the ephemeris session, so the refresh sees
                // the new height.
                Cloud.setLowCloudHeight(newValue!!)
                val c = MainActivity.instance().timeControl!!
                c.refresh()
            }
        }
    }

    private fun onMediumCloudClick(@Suppress("UNUSED_PARAMETER") v: View) {
        val title = activity.getString(StringRes.text_cloud_height)
        val message = activity.getString(StringRes.text_input_cloud_height)
        val currValue = Cloud.mediumCloudHeight()
        CameraSettingsDialogs.showNumericInputDialog(
            activity,
            title, message, currValue, activity.getString(StringRes.text_clouds_medium), 2.0, 6.0, 4.0
        ) { newValue ->
            activity.runInEphemerisSession {
                Cloud.setMediumCloudHeight(newValue!!)
                val c = MainActivity.instance().timeControl!!
                c.refresh()
            }
        }
    }

    private fun onHighCloudClick(@Suppress("UNUSED_PARAMETER") v: View) {
        val title = activity.getString(StringRes.text_cloud_height)
        val message = activity.getString(StringRes.text_input_cloud_height)
        val currValue = Cloud.highCloudHeight()
        CameraSettingsDialogs.showNumericInputDialog(
            activity,
            title, message, currValue, activity.getString(StringRes.text_clouds_high), 6.0, 20.0, 6.0
        ) { newValue ->
            activity.runInEphemerisSession {
                Cloud.setHighCloudHeight(newValue!!)
                val c = MainActivity.instance().timeControl!!
                c.refresh()
            }
        }
    }

    /**
     * The chooser preselects the current mode by its ordinal, and the chosen index goes straight
     * into CloudMode.entries. The cloud_cover array must therefore list its items in the same
     * order as the enum constants, or a choice selects the wrong mode or an index out of range.
     */
    private fun onCloudCoverClick(@Suppress("UNUSED_PARAMETER") v: View) {
        DialogHelper.showSingleChoiceDialog(
            activity,
            ArrayRes.cloud_cover,
            StringRes.title_choose_one,
            Cloud.cloudMode().ordinal,
            {
                activity.runInEphemerisSession {
                    Cloud.setCloudMode(CloudMode.entries[it])
                    val c = MainActivity.instance().timeControl!!
                    c.refresh()
                }
            },
            StringRes.action_cancel
        )
    }

    /**
     * Shows a static help text with a close button and changes no state.
     */
    private fun onHelpClick(@Suppress("UNUSED_PARAMETER") v: View) {
        DialogHelper.showMessageDialog(
            activity, StringRes.ephemeris_pages_cloud_distance, activity.getString(StringRes.help_cloud_distance),
            StringRes.action_close
        )
    }

    /**
     * Index 0 picks the low band in resolveDataSource, just as 1 and 2 do below for medium and
     * high. The point, the current time and the point's formatted text are passed to
     * NetworkUtils.showLocation, and its result decides whether the long press is consumed.
     */
    private fun onLowCloudLongClick(@Suppress("UNUSED_PARAMETER") v: View): Boolean {
        val ds = resolveDataSource(0)
        val timestamp = TimeUtils.currentCalendar().time
        val latlon = CoordinateUtils.format(ds)
        return NetworkUtils.showLocation(MainActivity.instance(), ds, timestamp, latlon.toString())
    }

    private fun onMediumCloudLongClick(@Suppress("UNUSED_PARAMETER") v: View): Boolean {
        val ds = resolveDataSource(1)
        val timestamp = TimeUtils.currentCalendar().time
        val latlon = CoordinateUtils.format(ds)
        return NetworkUtils.showLocation(MainActivity.instance(), ds, timestamp, latlon.toString())
    }

    private fun onHighCloudLongClick(@Suppress("UNUSED_PARAMETER") v: View): Boolean {
        val ds = resolveDataSource(2)
        val timestamp = TimeUtils.currentCalendar().time
        val latlon = CoordinateUtils.format(ds)
        return NetworkUtils.showLocation(MainActivity.instance(), ds, timestamp, latlon.toString())
    }

    /**
     * Returns false when no point can be resolved, for example when the mode stays Auto, so the
     * long press is not consumed and nothing is copied.
     */
    private fun onLowDistanceLongClick(v: View): Boolean {
        val gp = resolveDataSource(0)
        return if (gp != null) {
            ClipboardHelper.copyText(v.context, CoordinateUtils.format(gp))
            true
        } else {
            false
        }
    }

    private fun onMediumDistanceLongClick(v: View): Boolean {
        val gp = resolveDataSource(1)
        return if (gp != null) {
            ClipboardHelper.copyText(v.context, CoordinateUtils.format(gp))
            true
        } else {
            false
        }
    }

    private fun onHighDistanceLongClick(v: View): Boolean {
        val gp = resolveDataSource(2)
        return if (gp != null) {
            ClipboardHelper.copyText(v.context, CoordinateUtils.format(gp))
            true
        } else {
            false
        }
    }

    /**
     * Rewrites every label from the current Cloud values. It needs initView first, both for
     * panelView and for the activity used to load strings.
     */
    fun updateLabels() {
        val parent = panelView
        if (parent != null) {
            var cloudMode = Cloud.cloudMode()
            // Auto is resolved by checks in a fixed order: the sun wins if its elevation is at
            // least -0.83, then the moon if it is at or above 0, then MWC only if SkyCache's
            // altitude is at or above 0 and the sun is at or below -12. For example, a sun at -5
            // with the moon at -3 fails all three checks, so the mode stays Auto and every
            // distance shows as unknown. resolveDataSource repeats the same checks, and the two
            // copies must stay identical so the labels and long presses always refer to the same
            // target.
            if (cloudMode == CloudMode.Auto) {
                val p = AppPreferences.sunMoonData
                cloudMode = if (p.sunElevation() >= -0.83) {
                    CloudMode.Sun
                } else if (p.moonElevation() >= 0.0) {
                    CloudMode.Moon
                } else if (SkyCache.result.altitude() >= 0.0
                    && p.sunElevation() <= -12.0
                ) {
                    CloudMode.MWC
                } else {
                    CloudMode.Auto
                }
            }
            // The mode label names the resolved target. A mode that is still Auto here means no
            // target qualified, not the user's setting.
            TextViewHelper.setText(
                parent, IdRes.enable_distance, when (cloudMode) {
                    CloudMode.Sun -> activity.resources.getString(StringRes.text_block_sun_cloud_distance)
                    CloudMode.Moon -> activity.resources.getString(StringRes.text_block_moon_cloud_distance)
                    CloudMode.MWC -> activity.resources.getString(StringRes.text_block_mwc_cloud_distance)
                    CloudMode.Auto -> activity.resources.getString(StringRes.text_unknown_value)
                }
            )

            val cloud1 = parent.findViewById<TextView>(IdRes.cloud_low)
            val cloud2 = parent.findViewById<TextView>(IdRes.cloud_medium)
            val cloud3 = parent.findViewById<TextView>(IdRes.cloud_high)

            // A negative height marks a band with no cloud and shows the "no clouds" text.
            // Otherwise the height in km is multiplied by 1000, so a low height of 1.5 is passed
            // to formatHeight as 1500.
            cloud1.text = if (Cloud.lowCloudHeight() < 0) {
                activity.getString(StringRes.text_clouds_no)
            } else {
                StringUtils.formatHeight(MainActivity.formatContext(), Cloud.lowCloudHeight() * 1000)
            }
            cloud2.text = if (Cloud.mediumCloudHeight() < 0) {
                activity.getString(StringRes.text_clouds_no)
            } else {
                StringUtils.formatHeight(MainActivity.formatContext(), Cloud.mediumCloudHeight() * 1000)
            }
            cloud3.text = if (Cloud.highCloudHeight() < 0) {
                activity.getString(StringRes.text_clouds_no)
            } else {
                StringUtils.formatHeight(MainActivity.formatContext(), Cloud.highCloudHeight() * 1000)
            }

            val dist1 = parent.findViewById<TextView>(IdRes.low_distance)
            val dist2 = parent.findViewById<TextView>(IdRes.medium_distance)
            val dist3 = parent.findViewById<TextView>(IdRes.high_distance)

            // Only the distances of the resolved target are shown. Each NaN value shows as
            // unknown, and every other value goes through the same km×1000 conversion as the
            // heights.
            when (cloudMode) {
                CloudMode.Sun -> {
                    dist1.text = if (Cloud.sunLowDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.sunLowDistance() * 1000)
                    }
                    dist2.text = if (Cloud.sunMediumDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.sunMediumDistance() * 1000)
                    }
                    dist3.text = if (Cloud.sunHighDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.sunHighDistance() * 1000)
                    }
                }
                CloudMode.Moon -> {
                    dist1.text = if (Cloud.moonLowDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.moonLowDistance() * 1000)
                    }
                    dist2.text = if (Cloud.moonMediumDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.moonMediumDistance() * 1000)
                    }
                    dist3.text = if (Cloud.moonHighDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.moonHighDistance() * 1000)
                    }
                }
                CloudMode.MWC -> {
                    dist1.text = if (Cloud.mwcLowDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.mwcLowDistance() * 1000)
                    }
                    dist2.text = if (Cloud.mwcMediumDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.mwcMediumDistance() * 1000)
                    }
                    dist3.text = if (Cloud.mwcHighDistance().isNaN()) {
                        activity.getString(StringRes.text_unknown_value)
                    } else {
                        StringUtils.formatDistance(MainActivity.formatContext(), Cloud.mwcHighDistance() * 1000)
                    }
                }
                // When no target resolved, all three distances are unknown, because no set of
                // distances applies.
                CloudMode.Auto -> {
                    dist1.text = activity.resources.getString(StringRes.text_unknown_value)
                    dist2.text = activity.resources.getString(StringRes.text_unknown_value)
                    dist3.text = activity.resources.getString(StringRes.text_unknown_value)
                }
            }

            // The hint distances do not depend on the cloud mode, so they are written for every
            // mode, including Auto, and use the shorter distance format.
            val top1 = parent.findViewById<TextView>(IdRes.low_distance_hint)
            val top2 = parent.findViewById<TextView>(IdRes.medium_distance_hint)
            val top3 = parent.findViewById<TextView>(IdRes.high_distance_hint)

            top1.text = if (Cloud.lowHintDistance().isNaN()) {
                activity.getString(StringRes.text_unknown_value)
            } else {
                StringUtils.formatShortDistance(MainActivity.formatContext(), Cloud.lowHintDistance() * 1000)
            }
            top2.text = if (Cloud.mediumHintDistance().isNaN()) {
                activity.getString(StringRes.text_unknown_value)
            } else {
                StringUtils.formatShortDistance(MainActivity.formatContext(), Cloud.mediumHintDistance() * 1000)
            }
            top3.text = if (Cloud.highHintDistance().isNaN()) {
                activity.getString(StringRes.text_unknown_value)
            } else {
                StringUtils.formatShortDistance(MainActivity.formatContext(), Cloud.highHintDistance() * 1000)
            }

            val bottom1 = parent.findViewById<TextView>(IdRes.low_distance_hint_bottom)
            val bottom2 = parent.findViewById<TextView>(IdRes.medium_distance_hint_bottom)
            val bottom3 = parent.findViewById<TextView>(IdRes.high_distance_hint_bottom)

            // Each bottom label joins a short distance and an angle with a slash. The angle is
            // negated before formatting, so a stored 3.0 is passed as -3.0. A NaN distance alone
            // decides the unknown text, and the angle is not checked.
            bottom1.text = if (Cloud.lowBottomDistance().isNaN()) {
                activity.getString(StringRes.text_unknown_value)
            } else {
                TextUtils.concat(
                    StringUtils.formatShortDistance(MainActivity.formatContext(), Cloud.lowBottomDistance() * 1000), "/",
                    StringUtils.formatAngle(-Cloud.lowBottomAngle())
                )
            }
            bottom2.text = if (Cloud.mediumBottomDistance().isNaN()) {
                activity.getString(StringRes.text_unknown_value)
            } else {
                TextUtils.concat(
                    StringUtils.formatShortDistance(MainActivity.formatContext(), Cloud.mediumBottomDistance() * 1000), "/",
                    StringUtils.formatAngle(-Cloud.mediumBottomAngle())
                )
            }
            bottom3.text = if (Cloud.highBottomDistance().isNaN()) {
                activity.getString(StringRes.text_unknown_value)
            } else {
                TextUtils.concat(
                    StringUtils.formatShortDistance(MainActivity.formatContext(), Cloud.highBottomDistance() * 1000), "/",
                    StringUtils.formatAngle(-Cloud.highBottomAngle())
                )
            }
        }
    }

    /**
     * cloudHeight selects the band: 0 is low, 1 is medium and 2 is high, and any other value gives
     * null. The target is chosen by the same Auto checks that updateLabels uses.
     */
    private fun resolveDataSource(cloudHeight: Int): GeoPoint? {
        var cloudMode = Cloud.cloudMode()
        if (cloudMode == CloudMode.Auto) {
            val p = AppPreferences.sunMoonData
            cloudMode = if (p.sunElevation() >= -0.83) {
                CloudMode.Sun
            } else if (p.moonElevation() >= 0.0) {
                CloudMode.Moon
            } else if (SkyCache.result.altitude() >= 0.0
                && p.sunElevation() <= -12.0
            ) {
                CloudMode.MWC
            } else {
                CloudMode.Auto
            }
        }
        return when (cloudMode) {
            CloudMode.Sun -> {
                when (cloudHeight) {
                    0 -> Cloud.sunLowPoint()
                    1 -> Cloud.sunMediumPoint()
                    2 -> Cloud.sunHighPoint()
                    else -> null
                }
            }
            CloudMode.Moon -> {
                when (cloudHeight) {
                    0 -> Cloud.moonLowPoint()
                    1 -> Cloud.moonMediumPoint()
                    2 -> Cloud.moonHighPoint()
                    else -> null
                }
            }
            CloudMode.MWC -> {
                when (cloudHeight) {
                    0 -> Cloud.mwcLowPoint()
                    1 -> Cloud.mwcMediumPoint()
                    2 -> Cloud.mwcHighPoint()
                    else -> null
                }
            }
            // A mode that is still Auto has no target, so every band gives null; the long-click
            // handlers rely on this to decline or to pass null on.
            CloudMode.Auto -> null
        }
    }
}
