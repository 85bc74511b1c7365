/*
 * Holds the plan being edited and runs the dialogs that create, reset, rename, save-as and share
 * plans and their tasks. Each dialog builder wires its buttons to private handlers. A handler
 * reads the checkboxes or the edited name, changes currentPlan or the given Plan, and persists it
 * through DataManager. Saving the current plan follows a fixed order: takeAppState, then
 * PlanSerializer.ensureIdentity, then DataManager.savePlan, so the stored record matches what the
 * app shows. The four reset flags are shared state: the new-plan dialog preloads its checkboxes
 * from them and applyResetOptions reads them. pendingPlan, when set, is deleted by save-as instead
 * of the stored original being updated.
 */
package com.dorvodor.photographertools.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.admin.AdminTracker
import settings.AppSettings
import data.DataManager
import app.ephemeris.AppPreferences
import app.ephemeris.EphemerisCheck
import app.ephemeris.LandmarkStore
import app.ephemeris.LightRepository
import app.ephemeris.MapMode
import app.ephemeris.MeteorShowerSelection
import app.ephemeris.StarsState
import app.location.LocationTracker
import text.StringFormatter
import app.time.ClipboardHelper
import app.time.DialogHelper
import app.time.FileUtils
import app.time.TextViewHelper
import app.time.ToastHelper
import time.TimeUtils
import callback.Action
import com.google.android.material.textfield.TextInputLayout
import com.planitphoto.photo.entity.Plan
import com.dorvodor.photographertools.common.slider.SliderMode
import me.gujun.android.taggroup.TagGroup
import org.json.JSONException
import java.io.IOException

/**
 * A singleton, so these fields are process-wide state seen by every caller of these methods.
 */
object PlanManager {
    /**
     * Consumed by saveAsNewPlan, which deletes it from storage and clears it.
     */
    var pendingPlan: Plan? = null
    /**
     * The reset flags persist between dialogs; by default pins and time are reset and location and
     * ephemeris are kept.
     */
    var resetLocation = false
    var resetEphemeris = false
    /**
     * Replaced wholesale by createNewPlan; renamePlanAndTasks tests this exact reference with ===,
     * so holding an older Plan object elsewhere will not count as current.
     */
    var currentPlan = Plan()
    var resetPins = true
    var resetTime = true

    /**
     * Handles the dialog's neutral Reset button. It stores the choices and applies them to the
     * plan already open, without creating or saving a plan.
     */
    private fun onResetConfirmed(
        ephemerisChk: CheckBox,
        pinsChk: CheckBox,
        timeChk: CheckBox,
        locationChk: CheckBox,
        activity: MainActivity,
        d: DialogInterface,
        id: Int
    ) {
        resetEphemeris = ephemerisChk.isChecked()
        resetLocation = locationChk.isChecked()
        resetPins = pinsChk.isChecked()
        resetTime = timeChk.isChecked()
        applyResetOptions(activity)

        // The no-argument Handler posts to the calling thread's looper, the UI thread here. The
        // toast appears one second after the reset work.
        android.os.Handler().postDelayed({
            ToastHelper.showToast(activity, activity.getString(R.string.toast_reset_plan))
        }, 1000)
    }

    private fun onDialogCancel(d: DialogInterface, id: Int) {
    }

    /**
     * Tag chips insert their text into the name field through TextViewHelper; a missing field is
     * ignored.
     */
    private fun applyTagToName(editText: EditText?, tag: String?) {
        if (editText != null) {
            TextViewHelper.applyTag(editText, tag)
        }
    }

    /**
     * Positive button of the plain rename dialog. Blank input leaves everything untouched. The
     * text is used untrimmed. The plan is saved, and the callback runs, only when the name
     * actually differs, so the callback signals a stored change.
     */
    private fun applyPlanRename(
        editText: EditText,
        plan: Plan,
        callback: Action?,
        context: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        val text = editText.text
        if (text == null || text.toString().isBlank()) {
            return
        }
        try {
            val name = text.toString()
            if (name.isNotEmpty() && name != plan.name) {
                plan.name = name
                DataManager.savePlan(plan)
                if (callback != null) {
                    callback()
                }
            }
        } catch (e: Exception) {
            ToastHelper.logError(context, e.localizedMessage, e)
        } catch (e: Error) {
            ToastHelper.logError(context, e.localizedMessage, e)
        }
    }

    private fun cancelRenamePlan(d: DialogInterface, id: Int) {
    }

    private fun applyTagToRenameName(editText: EditText?, tag: String?) {
        if (editText != null) {
            TextViewHelper.applyTag(editText, tag)
        }
    }

    /**
     * Renames a plan along with the tasks that share its name. Tasks whose name is null or equals
     * the old plan name take the new name; custom-named tasks keep theirs. Example: plan "Dunes"
     * with tasks "Dunes" and "Sunrise", renamed to "Dunes2", gives tasks "Dunes2" and "Sunrise".
     */
    private fun renamePlanAndTasks(
        editText: EditText,
        plan: Plan,
        activity: MainActivity,
        dialog: DialogInterface,
        which: Int
    ) {
        val text = editText.text
        if (text == null || text.toString().isBlank()) {
            return
        }
        val newName = text.toString().trim()
        if (!FileUtils.isValidFileName(newName)) {
            ToastHelper.showWarning(activity, activity.getString(R.string.toast_name_invalid))
            return
        }
        // The old name is captured before plan.name changes, since the loop compares task names
        // against it.
        val originalName = plan.name
        plan.name = newName
        for (task in DataManager.getTasksFor(plan)) {
            if (task.name == null || task.name == originalName) {
                task.name = newName
                DataManager.savePlan(task)
            }
        }
        // The renamed plan is saved; the current plan goes through saveCurrentPlanAs, which also
        // shows the renamed toast with its name.
        if (plan === currentPlan) saveCurrentPlanAs(activity, activity.getString(R.string.toast_plan_renamed)) else DataManager.savePlan(plan)
        activity.updateTitle(true)
    }

    private fun cancelRenamePlanFromActivity(d: DialogInterface, id: Int) {
    }

    /**
     * Neutral Save As button. The new record is always built from currentPlan; the plan argument
     * only decides the name. An unchanged or missing name falls back to a generated untitled name.
     * Example: plan "Lake" saved as "Lake" becomes "<untitled>1" or the next free number.
     */
    private fun saveAsPlan(
        editText: EditText,
        activity: MainActivity,
        plan: Plan,
        dialog: DialogInterface,
        which: Int
    ) {
        val text = editText.text
        if (text == null || text.toString().isBlank()) {
            return
        }
        val newName = text.toString().trim()
        if (!FileUtils.isValidFileName(newName)) {
            ToastHelper.showWarning(
                activity,
                activity.getString(R.string.toast_name_invalid)
            )
            return
        }
        // The current plan is saved under its existing name first, so its latest state is stored
        // before saveAsNewPlan copies it.
        saveCurrentPlan(activity)
        if (plan.name == null || plan.name == newName) {
            saveAsNewPlan(activity, null)
        } else {
            saveAsNewPlan(activity, newName)
        }
    }

    private fun cancelRenameTask(p0: DialogInterface, p1: Int) {
    }

    private fun applyTagToTaskName(editText: EditText?, tag: String?) {
        if (editText != null) {
            TextViewHelper.applyTag(editText, tag)
        }
    }

    /**
     * Positive button of the task rename dialog. Blank input is ignored, and the text is saved
     * untrimmed. A missing parent makes the !! throw; that NullPointerException is caught below
     * and logged.
     */
    private fun applyTaskRename(
        editText: EditText,
        task: Plan,
        callback: Action?,
        context: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        val text = editText.text
        if (text == null || text.toString().isBlank()) {
            return
        }
        try {
            val name = text.toString()
            if (name != task.name) {
                task.name = if (name.isEmpty()) DataManager.getParentPlan(task)!!.name else name
                DataManager.savePlan(task)
                if (callback != null) {
                    callback()
                }
            }
        } catch (e: Exception) {
            ToastHelper.logError(context, e.localizedMessage, e)
        } catch (e: Error) {
            ToastHelper.logError(context, e.localizedMessage, e)
        }
    }

    /**
     * Runs only when resetPins is set. It pauses or resumes the simulate state's map according to
     * the map checks. Then it deselects the marker, resets state, reactivates and refreshes the
     * simulate view, reapplies the tool mode and redraws the map. Each !! throws if the simulate
     * state or the map is absent.
     */
    private fun resetAppState(activity: MainActivity) {
        AppSettings.apply {
            if (hasPrimaryMap()) {
                activity.getSimulateState()!!.pauseMap()
            }
            if (hasSecondaryMap()) {
                activity.getSimulateState()!!.resumeMap()
            }
            MainActivity.shared.getMap()!!.deselectMarker()
            resetState()
            activity.getSimulateState()!!.setActive(true)
            activity.getSimulateState()!!.refreshView(false)
            activity.setToolMode(toolMode())
            activity.refreshMap()
        }
    }

    /**
     * Forks currentPlan into a separate record under a new name. When no pendingPlan exists, the
     * first stored match from findPlans gets currentPlan's content, options and old name. This
     * must happen before the rename and new id below, or the original would take them.
     */
    private fun saveAsNewPlan(activity: MainActivity, newName: String?) {
        if (activity.isFinishing) {
            return
        }
        // A null newName yields a generated name, e.g. "<untitled>1".
        val name = newName ?: makeUniquePlanName(activity.getString(R.string.text_plan_untitled))

        val pending = pendingPlan
        if (pending != null) {
            DataManager.deletePlan(pending)
            pendingPlan = null
        } else {
            // Update the stored plan with the current values before the current plan takes the new name
            val originalPlans = DataManager.findPlans(currentPlan)
            if (originalPlans.isNotEmpty()) {
                val originalPlan = originalPlans[0]
                originalPlan.content = currentPlan.content
                originalPlan.options = currentPlan.options
                originalPlan.name = currentPlan.name
                originalPlan.touch()
                DataManager.savePlan(originalPlan)
            }
        }

        currentPlan.name = name
        // The fresh id keeps the renamed plan distinct from the original record updated above.
        currentPlan.assignNewId()
        DataManager.savePlan(currentPlan)
        activity.updateTitle(true)
        ToastHelper.showToast(
            activity, StringFormatter.format(
                activity.getString(R.string.toast_save_as),
                name
            ))
    }

    /**
     * Builds a task from a plan. The copy is attached to its source, renamed from the landmark in
     * ephemeris map mode, has its pending flag cleared, and is saved. Outside ephemeris mode the
     * copy keeps the source's name.
     */
    private fun copyPlan(plan: Plan): Plan {
        val copy = Plan(plan)
        copy.attachTo(plan)
        setNameFromLandmark(copy)
        MainActivity.shared.clearTaskPending(copy)
        DataManager.savePlan(copy)
        return copy
    }

    /**
     * Saves the plan as a new task only when it matches none of the stored tasks for it, and
     * returns true in that case. false means an identical task already exists and nothing was
     * saved. After saving it offers a rename action, fetches visible-region data when auto-fetch
     * is on, tracks the copy and verifies the ephemeris.
     */
    private fun saveTaskIfChanged(activity: MainActivity, task: Plan): Boolean {
        if (!task.matchesAny(DataManager.getTasksFor(task))) {
            val copy = copyPlan(task)
            ToastHelper.showAction(
                activity,
                activity.getString(R.string.message_task_saved),
                activity.getString(R.string.action_rename)
            ) { v -> openTaskRenameDialog(activity, copy, v) }
            val fetchOptions = MainActivity.shared.getFetchOptions()
            if (fetchOptions.isAutoFetch()) {
                activity.fetchVisibleRegionData()
            }
            AdminTracker.trackPlan(copy)
            EphemerisCheck.verify()
            return true
        }
        return false
    }

    /**
     * The view from the toast action is unused. The rename runs with no callback.
     */
    private fun openTaskRenameDialog(activity: MainActivity, task: Plan, view: View) {
        showRenameTaskDialog(activity, task, null)
    }

    /**
     * The plan takes what the app shows: the location as its camera, the scene, the clock's time
     * unless it follows now, the tool, the ephemeris page and the page settings its labels read.
     */
    private fun takeAppState(context: Context, plan: Plan) {
        val camera = LocationTracker.currentLocation
        plan.setCameraLocation(camera.latitude, camera.longitude)
        val scene = AppSettings.getSceneLocation()
        // Without a scene location both scene coordinates become NaN.
        plan.setSceneLocation(scene?.latitude ?: Double.NaN, scene?.longitude ?: Double.NaN)
        // In live mode only the current-time flag is set, and no fixed time is stored.
        if (TimeUtils.isLive()) plan.isCurrentTime = true else plan.setTime(TimeUtils.currentTime())
        plan.setToolType(AppSettings.toolMode)
        plan.setEphemerisPage(AppPreferences.simulateMode.id)
        plan.setStarTrails(StarsState.isStarTrail())
        // The string array is indexed by the rule's ordinal, so it needs an entry for every rule
        // value or this throws ArrayIndexOutOfBoundsException.
        plan.setStarsSetting(context.resources.getStringArray(R.array.avoid_star_trail)[StarsState.rule().ordinal])
        plan.setMeteorShowerId(MeteorShowerSelection.event()?.id())
        // The rainbow light source is always stored as Auto, whatever is on screen.
        plan.setRainbowLightSource(LightRepository.DisplayMode.Auto.ordinal)
    }

    /**
     * Returns saveTaskIfChanged's answer, which saveTask uses to decide whether to save the
     * current plan too.
     */
    private fun trySaveCurrentPlan(activity: MainActivity): Boolean {
        // Identity is ensured, and the app's state taken, before comparing against stored tasks.
        takeAppState(activity, currentPlan)
        PlanSerializer.ensureIdentity(currentPlan)
        return saveTaskIfChanged(activity, currentPlan)
    }

    fun newPlan(activity: MainActivity) {
        showNewPlanDialogWithName(activity, null)
    }

    /**
     * Applies only in ephemeris map mode with a landmark; current values are preferred over last
     * ones. Example: location "Pier" and landmark "Lighthouse" give "Pier → Lighthouse"; with no
     * location the name is just "Lighthouse".
     */
    private fun setNameFromLandmark(plan: Plan) {
        if (AppPreferences.getMapMode().ordinal == MapMode.getEphemerisOrdinal()) {
            val landmark = LandmarkStore.currentLandmark ?: LandmarkStore.lastLandmark
            if (landmark != null) {
                val name = StringBuilder()
                val location = LandmarkStore.currentLocation ?: LandmarkStore.lastLocation
                if (location != null) {
                    name.append(location.toString()).append(" \u2192 ")
                }
                name.append(landmark.toString())
                plan.name = name.toString()
            }
        }
    }

    /**
     * Runs from the show listener. Selecting all lets typing replace the old name. Calling the
     * watcher once sets the buttons from the initial text, so an unchanged name starts with Rename
     * disabled. AlertDialog provides its buttons only once the dialog exists, which is why this
     * waits for show.
     */
    private fun selectAllAndValidate(input: EditText, watcher: PlanNameWatcher, dialog: DialogInterface?) {
        input.selectAll()
        watcher.afterTextChanged(input.editableText)
    }

    /**
     * Preloads the checkboxes from the shared flags. Create stores the choices and builds a new
     * plan, Reset applies them to the open plan, and Cancel leaves the flags as they were.
     */
    private fun showNewPlanDialogWithName(activity: MainActivity, initialName: String?) {
        if (activity.isFinishing) {
            return
        }

        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle(R.string.text_new_plan)
        val view = View.inflate(activity, R.layout.create_plan, null)
        val pinsChk = view.findViewById<CheckBox>(R.id.reset_pins)
        val timeChk = view.findViewById<CheckBox>(R.id.reset_time)
        val locationChk = view.findViewById<CheckBox>(R.id.reset_location)
        val ephemerisChk = view.findViewById<CheckBox>(R.id.reset_ephemeris)

        pinsChk.isChecked = resetPins
        timeChk.isChecked = resetTime
        locationChk.isChecked = resetLocation
        ephemerisChk.isChecked = resetEphemeris

        val selectAllBtn = view.findViewById<View>(R.id.button_select_all)
        selectAllBtn.setOnClickListener { v -> checkAllBoxes(ephemerisChk, pinsChk, timeChk, locationChk, v) }
        val noneBtn = view.findViewById<View>(R.id.button_none)
        noneBtn.setOnClickListener { v -> uncheckAllBoxes(ephemerisChk, pinsChk, timeChk, locationChk, v) }

        alertDialog.setView(view)
        alertDialog.setPositiveButton(R.string.action_create) { d, id ->
            onCreatePlanConfirmed(ephemerisChk, pinsChk, timeChk, locationChk, activity, initialName, d, id)
        }
        alertDialog.setNeutralButton(R.string.action_reset) { d, id ->
            onResetConfirmed(ephemerisChk, pinsChk, timeChk, locationChk, activity, d, id)
        }
        alertDialog.setNegativeButton(R.string.action_cancel, ::onDialogCancel)
        alertDialog.create().show()
    }

    private fun checkAllBoxes(ephemerisChk: CheckBox, pinsChk: CheckBox, timeChk: CheckBox, locationChk: CheckBox, view: View?) {
        ephemerisChk.isChecked = true
        pinsChk.isChecked = true
        timeChk.isChecked = true
        locationChk.isChecked = true
    }

    private fun uncheckAllBoxes(ephemerisChk: CheckBox, pinsChk: CheckBox, timeChk: CheckBox, locationChk: CheckBox, view: View?) {
        ephemerisChk.isChecked = false
        pinsChk.isChecked = false
        timeChk.isChecked = false
        locationChk.isChecked = false
    }

    /**
     * Positive Create button. The flags are stored before createNewPlan, which reads them through
     * applyResetOptions.
     */
    private fun onCreatePlanConfirmed(
        ephemerisChk: CheckBox,
        pinsChk: CheckBox,
        timeChk: CheckBox,
        locationChk: CheckBox,
        activity: MainActivity,
        initialName: String?,
        d: DialogInterface,
        id: Int
    ) {
        resetEphemeris = ephemerisChk.isChecked()
        resetPins = pinsChk.isChecked()
        resetTime = timeChk.isChecked()
        resetLocation = locationChk.isChecked()
        createNewPlan(activity, initialName)

        android.os.Handler().postDelayed({
            ToastHelper.showToast(activity, activity.getString(R.string.toast_new_plan))
        }, 1000)
    }

    /**
     * Picks the name in one of three ways: null gives a generated untitled name, a name already
     * taken gets a numbered variant, and any other name is used as given. The reset runs before
     * the save, so the stored plan captures the reset app state.
     */
    fun createNewPlan(activity: MainActivity, initialName: String?) {
        currentPlan = Plan()
        if (initialName == null) {
            currentPlan.name = makeUniquePlanName(activity.getString(R.string.text_plan_untitled))
        } else if (DataManager.planNameExists(initialName)) {
            currentPlan.name = makeUniquePlanName(initialName)
        } else {
            currentPlan.name = initialName
        }
        applyResetOptions(activity)
        saveCurrentPlan(activity)
        MarkerVisibilityHelper.refreshMarkerVisibility(MainActivity.shared.getMap()!!)
    }

    /**
     * Appends a counter starting at 1, with no separator, and returns the first name not in
     * storage; the bare base name is never returned. Example: with "Untitled1" and "Untitled2"
     * stored, "Untitled" yields "Untitled3".
     */
    fun makeUniquePlanName(baseName: String): String {
        var counter = 1
        while (true) {
            val candidate = baseName + counter
            if (!DataManager.planNameExists(candidate)) {
                return candidate
            }
            counter++
        }
    }

    /**
     * Overwrites the given task with the current app state and saves it. Unlike saveTask, it makes
     * no duplicate check and no copy.
     */
    fun updatePlan(context: Context, task: Plan) {
        takeAppState(context, task)
        PlanSerializer.ensureIdentity(task)
        MainActivity.shared.clearTaskPending(task)
        DataManager.savePlan(task)
        ToastHelper.showToast(context, context.getString(R.string.message_task_updated))
    }

    /**
     * The dialog is not cancelable, so only its buttons close it. Validation compares against the
     * plan's current name, and the tag row is filled only if the layout contains it.
     */
    fun showRenamePlanDialog(context: Context, plan: Plan, callback: Action?) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(R.string.title_rename_plan)
        val view = View.inflate(context, R.layout.save_plan, null)
        val editText = view.findViewById<EditText>(R.id.inputFileName)
        val inputLayout = view.findViewById<TextInputLayout>(R.id.inputFileLayout)
        inputLayout.setHint(context.getString(R.string.text_plan_name))
        if (plan.name != null) {
            editText.setText(plan.name)
        }

        val tagGroup = view.findViewById<TagGroup>(R.id.tags)
        if (tagGroup != null) {
            tagGroup.visibility = View.VISIBLE
            tagGroup.setTags(PlanLabels.labelsFor(plan))
            tagGroup.setOnTagClickListener { tag -> applyTagToName(editText, tag) }
        }

        alertDialog.setView(view)
        alertDialog.setPositiveButton(R.string.action_rename) { d, id ->
            applyPlanRename(editText, plan, callback, context, d, id)
        }
        alertDialog.setNegativeButton(R.string.action_cancel, ::cancelRenamePlan)
        alertDialog.setCancelable(false)

        val dialog = alertDialog.create()
        val errorMessage = view.findViewById<TextView>(R.id.error_message)
        bindNameValidation(dialog, editText, plan.name, errorMessage)
        DialogHelper.showKeyboard(dialog, editText)
    }

    /**
     * Same name field as the plain rename dialog, with a Save As button added. The watcher
     * disables Rename and Save As together while the trimmed name equals the original.
     */
    fun showRenamePlanWithSaveAsDialog(activity: MainActivity, plan: Plan) {
        activity.closeMenus()
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle(R.string.title_rename_plan)
        val view = View.inflate(activity, R.layout.save_plan, null)
        val editText = view.findViewById<EditText>(R.id.inputFileName)

        if (plan.name != null) {
            editText.setText(plan.name)
        }

        val tagGroup = view.findViewById<TagGroup>(R.id.tags)
        if (tagGroup != null) {
            tagGroup.visibility = View.VISIBLE
            tagGroup.setTags(PlanLabels.labelsFor(plan))
            tagGroup.setOnTagClickListener { tag -> applyTagToRenameName(editText, tag) }
        }

        alertDialog.setView(view)
        alertDialog.setPositiveButton(R.string.action_rename) { d, id ->
            renamePlanAndTasks(editText, plan, activity, d, id)
        }
        alertDialog.setNegativeButton(R.string.action_cancel, ::cancelRenamePlanFromActivity)
        alertDialog.setNeutralButton(R.string.action_save_as) { d, id ->
            saveAsPlan(editText, activity, plan, d, id)
        }
        alertDialog.setCancelable(false)

        val dialog = alertDialog.create()
        val errorMessage = view.findViewById<TextView>(R.id.error_message)
        bindNameValidation(dialog, editText, plan.name, errorMessage)
        DialogHelper.showKeyboard(dialog, editText)
    }

    /**
     * Task counterpart of showRenamePlanDialog. It uses the same layout and validation, and its
     * tags come from the task itself.
     */
    fun showRenameTaskDialog(context: Context, task: Plan, callback: Action?) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(R.string.title_rename_task)
        val view = View.inflate(context, R.layout.save_plan, null)
        val editText = view.findViewById<EditText>(R.id.inputFileName)
        val inputLayout = view.findViewById<TextInputLayout>(R.id.inputFileLayout)
        inputLayout.setHint(context.getString(R.string.text_task_name))
        if (task.name != null) {
            editText.setText(task.name)
        }

        val tagGroup = view.findViewById<TagGroup>(R.id.tags)
        if (tagGroup != null) {
            tagGroup.visibility = View.VISIBLE
            tagGroup.setTags(PlanLabels.labelsFor(task))
            tagGroup.setOnTagClickListener { tag -> applyTagToTaskName(editText, tag) }
        }

        alertDialog.setView(view)
        alertDialog.setPositiveButton(R.string.action_rename) { d, id ->
            applyTaskRename(editText, task, callback, context, d, id)
        }
        alertDialog.setNegativeButton(R.string.action_cancel, ::cancelRenameTask)
        alertDialog.setCancelable(false)

        val dialog = alertDialog.create()
        val errorMessage = view.findViewById<TextView>(R.id.error_message)
        bindNameValidation(dialog, editText, task.name, errorMessage)
        DialogHelper.showKeyboard(dialog, editText)
    }

    /**
     * Some steps run on every reset: clearing the cached temperature, image capture, the location
     * marker and the selection, then marking a pending update and refreshing the time control and
     * title. The flags gate the rest. For time, the slider returns to hour mode and
     * toggleClockLock is called only while the clock is locked, before time locking is set.
     */
    fun applyResetOptions(activity: MainActivity) {
        MainActivity.shared.setCachedTemperature(null)
        MainActivity.shared.setImageCaptureActive(null)
        activity.removeLocationMarker()
        activity.clearSelectedMarkers()
        if (resetPins) {
            resetAppState(activity)
        }
        if (resetTime) {
            activity.getSearchHelper()!!.slider!!.setMode(SliderMode.Hour)
            if (MainActivity.shared.isClockLocked()) {
                activity.toggleClockLock()
            }
            TimeUtils.setTimeLocked(true)
        }
        if (resetEphemeris) {
            AppPreferences.resetEphemerisSettings()
        }
        if (resetLocation) {
            activity.clearLocation()
        }
        activity.setPendingUpdate(true)
        activity.getTimeControl()!!.refreshData()
        activity.updateTitle(true)
    }

    /**
     * Saves the current plan with no success toast.
     */
    fun saveCurrentPlan(context: Context) {
        saveCurrentPlanAs(context, null)
    }

    /**
     * Stores currentPlan as it is, without taking app state; saveCurrentPlanAs does that first. A
     * null name gets a generated one. successFormat is formatted with the plan name for the toast,
     * and a failure shows the stack trace as an error.
     */
    fun persistCurrentPlan(context: Context, successFormat: String?) {
        try {
            if (currentPlan.name == null) {
                currentPlan.name = makeUniquePlanName(context.getString(R.string.text_plan_untitled))
            }
            DataManager.savePlan(currentPlan)
            if (successFormat != null) {
                ToastHelper.showToast(
                    context,
                    StringFormatter.format(successFormat, currentPlan.name)
                )
            }
        } catch (e: Exception) {
            ToastHelper.showError(context, Log.getStackTraceString(e))
        }
    }

    /**
     * This order makes the stored record reflect what the app shows at the moment of saving.
     */
    fun saveCurrentPlanAs(context: Context, successFormat: String?) {
        takeAppState(context, currentPlan)
        PlanSerializer.ensureIdentity(currentPlan)
        persistCurrentPlan(context, successFormat)
    }

    /**
     * The current plan is saved only when a new task was created. If an identical task exists, it
     * shows a warning and saves nothing.
     */
    fun saveTask(activity: MainActivity) {
        if (trySaveCurrentPlan(activity)) {
            saveCurrentPlanAs(activity, null)
        } else {
            ToastHelper.showWarning(activity, activity.getString(R.string.message_task_exists))
        }
    }

    /**
     * Acts only on a plan of type 1 that has no tasks yet. The plan is copied as its first task,
     * then switched to type 0 and saved. Any other plan is left untouched.
     */
    fun saveAsFirstPlan(plan: Plan) {
        if (plan.type != 1) {
            return
        }

        val tasks = DataManager.getTasksFor(plan)
        if (tasks.isEmpty()) {
            copyPlan(plan)
            plan.type = 0
            DataManager.savePlan(plan)
        }
    }

    fun sharePlan(context: Context, plan: Plan) {
        try {
            // plan.name must be non-null here; the NullPointerException from !! is not among the
            // caught exceptions. JSON and IO failures show the save-failed message.
            val json = PlanSerializer.toJson(plan, false, true).toString(4)
            val path = FileUtils.writeShareFile(context, "PFT/share", plan.name!!, ".pft", json)
            if (path != null) {
                ClipboardHelper.copyPath(context, path)
            } else {
                ToastHelper.showError(context, context.getString(R.string.toast_save_failed))
            }
        } catch (ignore: JSONException) {
            ToastHelper.showError(context, context.getString(R.string.toast_save_failed))
        } catch (ignore: IOException) {
            ToastHelper.showError(context, context.getString(R.string.toast_save_failed))
        }
    }

    /**
     * The watcher re-checks on every edit, and the show listener runs it once on open. Callers
     * bind this before showing the dialog through DialogHelper.showKeyboard, so the listener is in
     * place in time.
     */
    fun bindNameValidation(alertDialog: AlertDialog, editText: EditText, originalName: String?, errorMessage: TextView) {
        val watcher = PlanNameWatcher(alertDialog, errorMessage, originalName)
        editText.addTextChangedListener(watcher)
        alertDialog.setOnShowListener { d -> selectAllAndValidate(editText, watcher, d) }
    }
}
