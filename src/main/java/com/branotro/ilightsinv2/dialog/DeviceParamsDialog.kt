/*
 * Binds a dialog layout's views, then fills them from values a subclass supplies through abstract
 * getters, hiding each row whose value says it is unavailable. bindViews must run first: it stores
 * the Dialog, looks up every view by id and then calls populateViews, which reads lateinit fields
 * that throw if unset. Toggles for save state, save-off state and reset count push changes back
 * through the abstract setters. The save-off row's visibility follows the stored save state. The
 * cancel and save buttons forward to onCancel and onSave, and subclasses close the dialog through
 * dismissDialog.
 */
package com.branotro.ilightsinv2.dialog

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.view.FixIOSSwitch

abstract class DeviceParamsDialog {
    /**
     * Assigned in bindViews; populateViews uses it for its context and dismiss listener, and
     * dismissDialog closes it.
     */
    private lateinit var dialog: Dialog
    private lateinit var dialogTitleText: TextView
    protected lateinit var saveStateLayout: RelativeLayout
    protected lateinit var saveOffStateLayout: RelativeLayout
    protected lateinit var autoRunSensorTimeLayout: RelativeLayout
    protected lateinit var lifeHourLayout: RelativeLayout
    protected lateinit var curLifeHourLayout: RelativeLayout
    protected lateinit var minuteText: TextView
    protected lateinit var dischargeTimeLayout: RelativeLayout
    protected lateinit var baudRateLayout: RelativeLayout
    protected lateinit var typE1and10VLayout: RelativeLayout
    protected lateinit var dayLightMinDimLayout: FrameLayout
    protected lateinit var resetNumLayout: RelativeLayout
    protected lateinit var resetNumLeftText: TextView
    /**
     * populateViews only ever makes this row VISIBLE, so when the command time is -1 it keeps
     * whatever visibility the layout gives it.
     */
    protected lateinit var commandTimeLayout: FrameLayout

    protected lateinit var lifeHourEditText: EditText

    private lateinit var curLifeHourTextView: TextView

    private lateinit var saveStateSwitch : FixIOSSwitch
    private lateinit var saveOffStateSwitch : FixIOSSwitch

    protected lateinit var autoRunSensorTimeEditText: EditText

    protected lateinit var noAutoCheckBox: CheckBox

    private lateinit var cancelButton: Button
    private lateinit var saveButton: Button
    lateinit var baudRateTextView: TextView
    lateinit var typE1and10VTextView: TextView
    lateinit var dayLightMinDimEditText: EditText

    protected lateinit var dischargeTimeEditText: EditText

    lateinit var commandTimeEditText: EditText

    protected abstract fun getDialogTitle(): String

    protected abstract fun getLifeHour(): Int

    protected abstract fun getCurLifeHour(): Int

    protected abstract fun getAutoRunSensorTime(): Int

    protected abstract fun getDischargeTime(): Int

    protected abstract fun getDayLightMinDim(): Int

    /**
     * Used directly as an index into getBaudRateOptions when it lies in 0..4, so that array needs
     * more entries than the index.
     */
    abstract fun getBaudRateIndex(): Int

    /**
     * Only 0 and 1 show the row, and each is used as an index into getTypE1and10VOptions.
     */
    abstract fun getTypE1and10VIndex(): Int

    /**
     * -1 hides both save rows, 1 lets the save-off row show, and any other value hides only the
     * save-off row.
     */
    protected abstract fun getSaveState(): Int

    abstract fun getSaveOffState(): Int

    /**
     * Only 4 and 10 show the reset row; tapping it switches between those two values.
     */
    abstract fun getResetNum(): Int

    abstract fun getCommandTime() : Int

    /**
     * Nullable, but populateViews force-unwraps it whenever the index is in range, so returning
     * null there throws.
     */
    abstract fun getBaudRateOptions(): Array<String>?

    abstract fun getTypE1and10VOptions(): Array<String>?

    abstract fun setLifeHour(lifeHour: Int)


    abstract fun setTypE1and10V(index: Int)


    protected abstract fun setSaveState(state: Int)


    abstract fun setSaveOffState(state: Int)


    /**
     * Called from the reset row's tap handler, which then re-reads getResetNum, so the text shows
     * what the subclass actually stored.
     */
    abstract fun setResetNum(resetNum: Int)

    // A value of -1 means the parameter is not available, so its row is hidden.
    open fun populateViews() {
        // Used only to append the hour string to the current life hour.
        val activity = dialog.context
        dialogTitleText.setText(getDialogTitle())

        if (getLifeHour() == -1) {
            lifeHourLayout.visibility = View.GONE
        } else {
            lifeHourEditText.setText(getLifeHour().toString())
        }

        // For example, index 5 hides the row, while index 2 shows the third option.
        if (getBaudRateIndex() < 0 || getBaudRateIndex() > 4) {
            baudRateLayout.visibility = View.GONE
        } else {
            baudRateTextView.text = getBaudRateOptions()!![getBaudRateIndex()]
        }

        if (getTypE1and10VIndex() == -1 || (getTypE1and10VIndex() != 0 && getTypE1and10VIndex() != 1)) {
            typE1and10VLayout.visibility = View.GONE
        } else {
            typE1and10VTextView.text = getTypE1and10VOptions()!![getTypE1and10VIndex()]
        }

        if (getCurLifeHour() == -1) {
            curLifeHourLayout.visibility = View.GONE
        } else {
            // A value of 120 shows "120" followed by the localized hour string.
            curLifeHourTextView.text = getCurLifeHour().toString() + activity.getString(R.string.hour)
        }

        if (getDischargeTime() == -1) {
            dischargeTimeLayout.visibility = View.GONE
        } else {
            dischargeTimeEditText.setText(getDischargeTime().toString())
        }

        if (getDayLightMinDim() == -1) {
            dayLightMinDimLayout.visibility = View.GONE
        } else {
            dayLightMinDimEditText.setText(getDayLightMinDim().toString())
        }

        if (getResetNum() == -1 || (getResetNum() != 4 && getResetNum() != 10)) {
            resetNumLayout.visibility = View.GONE
        } else {
            resetNumLeftText.text = getResetNum().toString()
            resetNumLeftText.setOnClickListener {
                // Compares the shown text with "4": a tap turns 4 into 10, and any other text into
                // 4.
                if (resetNumLeftText.text == 4.toString()) {
                    setResetNum(10)
                    resetNumLeftText.text = getResetNum().toString()
                } else {
                    setResetNum(4)
                    resetNumLeftText.text = getResetNum().toString()
                }
            }
        }

        if (getSaveState() == -1) {
            saveStateLayout.visibility = View.GONE
            saveOffStateLayout.visibility = View.GONE
        } else if (getSaveState() == 1) {
            if (getSaveOffState() == -1) {
                saveOffStateLayout.visibility = View.GONE
            } else {
                saveOffStateLayout.visibility = View.VISIBLE
                saveOffStateSwitch.setCheck(getSaveOffState() != 0)
            }
        } else {
            saveOffStateLayout.visibility = View.GONE
        }

        // Runs for every save-state value; -1 counts as checked even though its row is hidden.
        saveStateSwitch.setCheck(getSaveState() != 0)

        // Registered after the initial setCheck. It writes 1 or 0, then re-reads getSaveState, so
        // the save-off row follows the stored value rather than isOn.
        saveStateSwitch.setOnCheckChangeListener {
            isOn, userTrigger ->

            setSaveState( if (isOn) 1 else 0)
            if (getSaveState() == 1) {
                if (getSaveOffState() == -1) {
                    saveOffStateLayout.visibility = View.GONE
                } else {
                    saveOffStateLayout.visibility = View.VISIBLE
                }
            } else {
                saveOffStateLayout.visibility = View.GONE
            }
        }

        saveOffStateSwitch.setOnCheckChangeListener {
            isOn, userTrigger ->
            setSaveOffState(if (isOn) 1 else 0)
        }

        // Zero means no automatic run: the box is checked and the minutes field is hidden. A value
        // such as 15 is shown in the field instead.
        if (getAutoRunSensorTime() == -1) {
            autoRunSensorTimeLayout.visibility = View.GONE
        } else {
            if (getAutoRunSensorTime() == 0) {
                autoRunSensorTimeEditText.visibility = View.GONE
                minuteText.visibility = View.GONE
                noAutoCheckBox.isChecked = true
            } else {
                autoRunSensorTimeEditText.visibility = View.VISIBLE
                minuteText.visibility = View.VISIBLE
                noAutoCheckBox.isChecked = false
                autoRunSensorTimeEditText.setText(getAutoRunSensorTime().toString())
            }
            // Only toggles visibility and writes nothing back; the field keeps its text while
            // hidden.
            noAutoCheckBox.setOnCheckedChangeListener { compoundButton, isChecked ->
                if (isChecked) {
                    autoRunSensorTimeEditText.visibility = View.GONE
                    minuteText.visibility = View.GONE
                } else {
                    autoRunSensorTimeEditText.visibility = View.VISIBLE
                    minuteText.visibility = View.VISIBLE
                }
            }
        }

        if(getCommandTime() != -1) {
            commandTimeLayout.visibility = View.VISIBLE
            commandTimeEditText.setText(getCommandTime().toString())
        }

        // Neither handler closes the dialog itself; onCancel or onSave must call dismissDialog for
        // that.
        cancelButton.setOnClickListener {
            onCancel()
        }
        saveButton.setOnClickListener {
            onSave()
        }
        // Replaces any dismiss listener already on the dialog with one that does nothing.
        dialog.setOnDismissListener(NoOpDismissListener)
    }

    /**
     * Each field must be assigned before populateViews runs at the end, since populateViews reads
     * every one of them.
     */
    fun bindViews(view: View, dialog: Dialog) {
        this.dialog = dialog
        dialogTitleText = view.findViewById(R.id.dialogPrivateClusterParamsTitle)
        saveStateLayout = view.findViewById(R.id.dialogSaveStateLayout)
        saveOffStateLayout = view.findViewById(R.id.dialogSaveOffStateLayout)
        autoRunSensorTimeLayout = view.findViewById(R.id.dialogAutoRunSensorTimeLayout)
        lifeHourLayout = view.findViewById(R.id.dialogLifeHourLayout)
        curLifeHourLayout = view.findViewById(R.id.dialogCurLifeHourLayout)
        baudRateLayout = view.findViewById(R.id.dialogBaudrateLayout)
        typE1and10VLayout = view.findViewById(R.id.dialogTypE1_10VLayout)
        dayLightMinDimLayout = view.findViewById(R.id.dialogDayLight_MinDimLayout)
        resetNumLayout = view.findViewById(R.id.dialogResetNumLayout)
        resetNumLeftText = view.findViewById(R.id.dialogResetNumLeftText)
        minuteText = view.findViewById(R.id.dialogMinute)
        noAutoCheckBox = view.findViewById(R.id.dialogAuto)
        lifeHourEditText = view.findViewById(R.id.dialogLifeHourEditText)
        curLifeHourTextView = view.findViewById(R.id.CurLifeHour_tv)
        autoRunSensorTimeEditText = view.findViewById(R.id.dialogAutoRunSensorTime)

        saveStateSwitch = view.findViewById(R.id.dialogSaveStateSwitch)
        saveOffStateSwitch = view.findViewById(R.id.dialogSaveOffStateSwitch)

        cancelButton = view.findViewById(R.id.dialogPrivateClusterParamsCancel)
        saveButton = view.findViewById(R.id.dialogPrivateClusterParamsSave)
        baudRateTextView = view.findViewById(R.id.BaudrateTextView)
        typE1and10VTextView = view.findViewById(R.id.TypE1_10VTextView)
        dayLightMinDimEditText = view.findViewById(R.id.DayLight_MinDimEditTextView)
        dischargeTimeLayout = view.findViewById(R.id.dialogDischargeTimeLayout)
        dischargeTimeEditText = view.findViewById(R.id.dialogDischargeTime)
        commandTimeLayout = view.findViewById(R.id.commandTimeLayout)
        commandTimeEditText = view.findViewById(R.id.commandTimeEd)
        populateViews()
    }

    /**
     * Requires bindViews to have run, because the dialog field is lateinit.
     */
    protected fun dismissDialog() {
        dialog.dismiss()
    }

    abstract fun onSave()
    /**
     * The default does nothing, so Cancel leaves the dialog open unless a subclass overrides this.
     */
    open fun onCancel() {}

    companion object
}
