package com.dorvodor.photographertools.common

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import geomath.AngleUtils
import camera.CameraData
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.controls.WheelView
import text.StringFormatter
import app.time.DialogHelper
import settings.AppSettings
import state.ModeState
import kotlin.math.max
import kotlin.math.min

/**
 * Listeners and input binders used by the camera settings dialogs. Each wheel listener turns a
 * wheel position back into a value from the data set that filled that wheel.
 */
object CameraSettingsDialogs {

    private class WheelViewFocalLengthListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            // The position indexes the full CameraData value list, not the min/max window the
            // exposure and setter wheels use.
            applyExposureValue(activity, AngleUtils.valueAt(CameraData.getValues(), position))
        }
    }

    private class WheelViewAovListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            // The position is used directly as an index into the preset array, so the wheel must
            // list exactly those presets in the same order.
            AppSettings.setPresetValue(AngleUtils.getPresetValues()[position])
            resetExposureDefaults(activity)
        }
    }

    private class WheelViewLensListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            AppSettings.setListValue(AngleUtils.valueAt(CameraData.getValues(), position))
            resetExposureDefaults(activity)
        }
    }

    private class WheelViewExposureListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            // The position counts from CameraData's min index, so this wheel must be filled from
            // that same window.
            AppSettings.setRangeValue(
                AngleUtils.valueInRange(
                    CameraData.getValues(),
                    CameraData.getMinIndex(),
                    CameraData.getMaxIndex(),
                    position
                )
            )
            resetExposureDefaults(activity)
        }
    }

    private class WheelViewApertureListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            // Position 0 turns the mode off and any other position turns it on. The time control
            // is refreshed only after the mode is applied, and the call throws if there is no time
            // control.
            activity.runInEphemerisSession {
                activity.applyCameraMode(position)
                ModeState.setActive(position != 0)
                activity.getTimeControl()!!.refresh()
            }
        }
    }

    /**
     * Lets a focal length be typed directly or as a horizontal, vertical or diagonal angle of
     * view. Whatever the unit, the callback always receives a focal length.
     */
    private class FocalLengthInputBinder(
        private val editTextId: Int,
        private val activity: MainActivity,
        private val messageRes: Int,
        private val callback: (Double) -> Unit
    ) : DialogHelper.InputDialogCallback<Any?> {
        override fun setValue(view: View, value: Any?) {
            bind(view, value as CharSequence?)
        }

        override fun getInputType(): Int = IdRes.input

        fun bind(view: View, value: CharSequence?) {
            val edit = view.findViewById<EditText>(editTextId)
            edit.setText(value.toString())
            edit.selectAll()
            val label = view.findViewById<TextView>(IdRes.message)
            label.text = StringFormatter.format(
                activity.getString(messageRes),
                activity.getString(StringRes.text_focal_length)
            )

            val focalButton = view.findViewById<RadioButton>(IdRes.button_focal_length)
            val horizontalButton = view.findViewById<RadioButton>(IdRes.button_horizontal)
            val verticalButton = view.findViewById<RadioButton>(IdRes.button_vertical)
            val diagonalButton = view.findViewById<RadioButton>(IdRes.button_diagonal)
            // The dialog always opens in focal length mode, matching the label set above.
            focalButton.isChecked = true

            // Converts the entered value to the unit of the newly chosen radio button
            val onClick = View.OnClickListener { radio ->
                val focalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_focal_length)
                )
                val horizontalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_horizontal_aov)
                )
                val verticalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_vertical_aov)
                )
                val diagonalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_diagonal_aov)
                )

                // When this listener runs, the clicked radio is already checked. The label text is
                // then the only record of the unit the typed value is in, so it is matched against
                // each formatted label.
                val input = view.findViewById<EditText>(editTextId)
                val text = input.text
                var currentValue = Double.NaN
                // A blank field leaves currentValue as NaN, so only the label changes and the
                // field stays empty.
                if (text != null && !text.toString().isBlank()) {
                    currentValue = StringUtils.parseDouble(text.toString())
                    if (horizontalLabel == label.text.toString()) {
                        // The angle is clamped to 0..180 degrees before conversion, so 200 is
                        // treated as 180 and -5 as 0.
                        currentValue = AngleUtils.focalLengthFromAov(max(0.0, min(180.0, currentValue)), true)
                    } else if (verticalLabel == label.text.toString()) {
                        currentValue = AngleUtils.focalLengthFromAov(max(0.0, min(180.0, currentValue)), false)
                    } else if (diagonalLabel == label.text.toString()) {
                        currentValue = AngleUtils.focalLengthFromDiagonalAov(max(0.0, min(180.0, currentValue)))
                    }
                }

                when {
                    // currentValue is now a focal length, and each branch converts it into the
                    // unit of the clicked button.
                    radio == focalButton -> {
                        if (!currentValue.isNaN()) {
                            input.setText(StringUtils.formatFocalLength(currentValue).toString())
                        }
                        label.text = focalLabel
                    }
                    radio == horizontalButton -> {
                        if (!currentValue.isNaN()) {
                            val focal = AngleUtils.aovFromFocalLength(currentValue, true)
                            input.setText(StringUtils.formatAov(focal, currentValue))
                        }
                        label.text = horizontalLabel
                    }
                    radio == verticalButton -> {
                        if (!currentValue.isNaN()) {
                            val focal = AngleUtils.aovFromFocalLength(currentValue, false)
                            input.setText(StringUtils.formatAov(focal, currentValue))
                        }
                        label.text = verticalLabel
                    }
                    radio == diagonalButton -> {
                        if (!currentValue.isNaN()) {
                            val focal = AngleUtils.diagonalAovFromFocalLength(currentValue)
                            input.setText(StringUtils.formatAov(focal, currentValue))
                        }
                        label.text = diagonalLabel
                    }
                }
            }

            focalButton.setOnClickListener(onClick)
            horizontalButton.setOnClickListener(onClick)
            verticalButton.setOnClickListener(onClick)
            diagonalButton.setOnClickListener(onClick)
        }

        /**
         * A blank field returns null without calling the callback. Otherwise the text is converted
         * to a focal length using the unit of the checked button.
         */
        override fun readValue(view: View): CharSequence? {
            val edit = view.findViewById<EditText>(editTextId)
            val text = edit.text
            if (text == null || text.isBlank()) return null
            var value = StringUtils.parseDouble(text.toString())
            when {
                view.findViewById<RadioButton>(IdRes.button_horizontal).isChecked ->
                    value = AngleUtils.focalLengthFromAov(value, true)
                view.findViewById<RadioButton>(IdRes.button_vertical).isChecked ->
                    value = AngleUtils.focalLengthFromAov(value, false)
                view.findViewById<RadioButton>(IdRes.button_diagonal).isChecked ->
                    value = AngleUtils.focalLengthFromDiagonalAov(value)
            }
            // The callback receives the unformatted focal length, and the dialog gets the
            // formatted text.
            callback.invoke(value)
            return StringUtils.formatFocalLength(value)
        }
    }

    /**
     * Shows a focus mode as four mutually exclusive buttons. A value equal to one of the three
     * labels selects that mode. Any other value counts as a fixed distance and is placed in the
     * edit field.
     */
    private class FocalModeBinder(id: Int) : DialogHelper.DialogInputConfig(id) {
        override fun setValue(view: View, value: Any?) {
            bind(view, value as CharSequence?)
        }

        override fun bind(view: View, value: CharSequence?) {
            val edit = view.findViewById<EditText>(getInputType())
            val fixedButton = view.findViewById<RadioButton>(IdRes.fixed_distance)
            val sceneButton = view.findViewById<RadioButton>(IdRes.scene_location)
            val hyperButton = view.findViewById<RadioButton>(IdRes.hyper_focal)
            val infinityButton = view.findViewById<RadioButton>(IdRes.infinity)

            when {
                getSceneLabel() contentEquals value -> {
                    sceneButton.isChecked = true
                    hyperButton.isChecked = false
                    infinityButton.isChecked = false
                    fixedButton.isChecked = false
                }
                getHyperLabel() contentEquals value -> {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = true
                    infinityButton.isChecked = false
                    fixedButton.isChecked = false
                }
                getInfinityLabel() contentEquals value -> {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = false
                    infinityButton.isChecked = true
                    fixedButton.isChecked = false
                }
                else -> {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = false
                    infinityButton.isChecked = false
                    fixedButton.isChecked = true
                    edit.setText(value)
                }
            }

            // Tapping or focusing the distance field switches to fixed mode, so typed text is not
            // ignored by readValue.
            edit.setOnClickListener { fixedButton.isChecked = true }
            edit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) fixedButton.isChecked = true
            }
            // Checking any button clears the other three. The listeners fired by those clears
            // receive checked = false and do nothing, so the calls do not recurse.
            sceneButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    hyperButton.isChecked = false
                    fixedButton.isChecked = false
                    infinityButton.isChecked = false
                }
            }
            hyperButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    sceneButton.isChecked = false
                    fixedButton.isChecked = false
                    infinityButton.isChecked = false
                }
            }
            infinityButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    sceneButton.isChecked = false
                    fixedButton.isChecked = false
                    hyperButton.isChecked = false
                }
            }
            fixedButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = false
                    infinityButton.isChecked = false
                }
            }
        }

        /**
         * A checked label mode wins. Only fixed mode falls back to the text read by the
         * superclass.
         */
        override fun readValue(view: View): CharSequence? {
            val sceneButton = view.findViewById<RadioButton>(IdRes.scene_location)
            val hyperButton = view.findViewById<RadioButton>(IdRes.hyper_focal)
            val infinityButton = view.findViewById<RadioButton>(IdRes.infinity)
            return when {
                sceneButton.isChecked -> getSceneLabel()
                hyperButton.isChecked -> getHyperLabel()
                infinityButton.isChecked -> getInfinityLabel()
                else -> super.readValue(view)
            }
        }
    }

    /**
     * The new value is set before the simulation update, so the update and the overlay redraw both
     * see it.
     */
    private class WheelViewSetterListener(
        private val activity: MainActivity,
        private val setter: (Double) -> Unit
    ) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            activity.runInCameraSession {
                setter.invoke(
                    AngleUtils.valueInRange(
                        CameraData.getValues(),
                        CameraData.getMinIndex(),
                        CameraData.getMaxIndex(),
                        position
                    )
                )
                val simulateState = activity.getSimulateState()!!
                simulateState.update(false)
                activity.getOverlayView()!!.invalidate()
            }
        }
    }

    private class WheelViewArraySetterListener(
        private val activity: MainActivity,
        private val setter: (Double) -> Unit
    ) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            activity.runInCameraSession {
                setter.invoke(AngleUtils.getPresetValues()[position])
                val simulateState = activity.getSimulateState()!!
                simulateState.update(false)
                activity.getOverlayView()!!.invalidate()
            }
        }
    }

    /**
     * Only user drags reach the callback, and only the left thumb value is passed. Changes made in
     * code never call it.
     */
    private class RangeSeekListener(private val callback: (Float) -> Unit) : OnRangeChangedListener {
        override fun onStartTrackingTouch(view: RangeSeekBar, left: Boolean) = Unit

        override fun onRangeChanged(view: RangeSeekBar, min: Float, max: Float, fromUser: Boolean) {
            if (fromUser) {
                callback.invoke(min)
            }
        }

        override fun onStopTrackingTouch(view: RangeSeekBar, left: Boolean) = Unit
    }
}
