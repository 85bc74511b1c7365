package app.ephemeris

import android.view.View
import app.time.TextViewHelper
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.CameraSettingsDialogs
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import ephemeris.ExposureSettings
import ephemeris.ExposureSettings.ExposureMode
import geomath.AngleUtils
import settings.AppSettings
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The exposure page: the scene's EV (at ISO 100), the ND filter, the shutter speed and ISO, and
 * the camera's aperture (the aperture picker's). The setting ExposureSettings.mode names is
 * worked out from the others for a correct exposure, log2(N²/t) = EV + log2(ISO/100) - ND; EV
 * mode works the EV out from the settings, and Compensation keeps them and shows how many stops
 * they give over the scene. inflate() must run first; until then view is null and refresh() does nothing.
 */
class ExposurePanel {
    private var view: View? = null

    fun getView(): View? = view

    fun inflate(activity: MainActivity) {
        view = activity.layoutInflater.inflate(LayoutRes.ephemeris_exposure, null)
        // The aperture picker, whose Auto this page offers (CameraSettingsDialogs).
        view!!.findViewById<View>(IdRes.text_aperture).setOnClickListener { CameraSettingsDialogs.showAperturePicker(activity) }
    }

    /** Works out the setting of the mode and shows them all. */
    fun refresh() {
        val view = this.view ?: return
        var ev = ExposureSettings.ev
        var nd = ExposureSettings.nd
        var seconds = AppSettings.shutterSpeed
        var aperture = AppSettings.aperture
        var iso = AppSettings.iso.toDouble()
        val isoStops = AngleUtils.getDefaultISO(AppSettings.iso)
        val settings = AngleUtils.getDefaultEv100(aperture, seconds)
        when (ExposureSettings.mode) {
            ExposureMode.ShutterSpeed -> seconds = aperture * aperture / 2.0.pow(ev + isoStops - nd)
            ExposureMode.Aperture -> aperture = sqrt(seconds * 2.0.pow(ev + isoStops - nd))
            ExposureMode.ISO -> iso = 100 * 2.0.pow(settings - ev + nd)
            ExposureMode.Filter -> nd = ev + isoStops - settings
            ExposureMode.EV -> ev = settings - isoStops + nd
            ExposureMode.Compensation -> {}
        }
        TextViewHelper.setText(view, IdRes.text_exposure_value, "EV " + StringUtils.formatNumber(ev))
        TextViewHelper.setText(view, IdRes.text_nd_filter, CameraSettingsDialogs.formatNdStops(nd))
        TextViewHelper.setText(view, IdRes.text_shutter_speed, if (seconds < 1) "1/" + StringUtils.formatDecimal(1 / seconds, 0) else StringUtils.formatSeconds(seconds))
        TextViewHelper.setText(view, IdRes.text_aperture, StringUtils.formatAperture(aperture))
        TextViewHelper.setText(view, IdRes.text_iso, StringUtils.formatDecimal(iso, 0))
        // The stops the settings let in over what the scene needs: more than 0 is brighter.
        val stops = ev + isoStops - nd - settings
        TextViewHelper.setVisibility(view, IdRes.row_compensation, ExposureSettings.mode == ExposureMode.Compensation)
        TextViewHelper.setText(view, IdRes.text_compensation, (if (stops > 0) "+" else "") + LabelProvider.formatDecimal(view.context, stops, -1, StringRes.text_stop_single, StringRes.text_stop_plural, StringRes.text_stop_plural_2_3_4))
    }
}
