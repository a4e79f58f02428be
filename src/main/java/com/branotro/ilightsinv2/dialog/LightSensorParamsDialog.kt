/*
 * Runs a dialog for viewing and editing a light sensor's parameters, with the device-specific
 * values and storage supplied by a subclass through abstract getters and setters. bindViews must
 * run first: it finds the widgets, registers with EventBus, picks Kelvin or lux labels, fills the
 * fields and wires the buttons and mode radios. Refresh sends a ReadLuxCommand through the gateway
 * found by deviceId. The matching IndexedSceneMessage then reaches onDeviceLightSensorParams on
 * the main thread, which passes the reading to setLux and redraws the current value. Dismissing
 * the dialog unregisters from EventBus.
 */
package com.branotro.ilightsinv2.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.command.ReadLuxCommand
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.message.IndexedSceneMessage
import com.branotro.ilightsinv2.util.ByteUtils
import java.util.Arrays
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every lateinit widget and the dialog are set only in bindViews, so dismissDialog and the event
 * handler must not run before it.
 */
abstract class LightSensorParamsDialog {

    // ── per-dialog configuration ──────────────────────────────────────────────

    protected abstract fun getDialogTitle(): String
    /**
     * Read at bind time and again right after setLux in onDeviceLightSensorParams, so the shown
     * value changes only if this getter reflects what setLux stored.
     */
    protected abstract fun getCurrentBrightness(): Int
    protected abstract fun getLuxValue(): Int
    protected abstract fun getTimeValue(): Int
    /**
     * Only 0xC0 selects threshold mode in bindViews; any other value, including 0, selects
     * constant mode.
     */
    protected abstract fun getMode(): Int
    /**
     * Sent in the ReadLuxCommand and compared, as an Int, with packet.mode to accept only replies
     * for this channel.
     */
    protected abstract fun getDeviceChannel(): Byte
    /** Used to identify the device in an incoming [IndexedSceneMessage]. */
    protected abstract fun getDeviceAddress(): ByteArray
    /**
     * Used as the gateway index passed to GatewayManager.getGatewayByIndex, not as the device
     * address.
     */
    protected abstract val deviceId: Int
    protected abstract fun supportsDayLightMode(): Boolean
    /** Kelvin mode: affects label text and brightness display. */
    protected abstract fun withFloatingPoint(): Boolean
    /**
     * Receives the raw EditText contents unparsed, so either string may be empty or non-numeric.
     */
    abstract fun saveParams(lux: String, time: String)

    // ── shared helpers available to subclass ─────────────────────────────────

    /** Dismisses the hosting dialog. */
    protected fun dismissDialog() {
        // Throws UninitializedPropertyAccessException if called before bindViews has stored the
        // dialog.
        dialog.dismiss()
    }

    // ── internal widgets ─────────────────────────────────────────────────────

    private lateinit var dialog: Dialog
    private lateinit var deviceNameText: TextView
    private lateinit var readCurrentBrightnessText: TextView
    private lateinit var readKeepBrightnessText: TextView
    private lateinit var commandText: TextView
    private lateinit var canChangeUnit1Text: TextView
    private lateinit var canChangeUnit2Text: TextView
    private lateinit var refreshButton: Button
    private lateinit var currentBrightnessText: TextView
    private lateinit var luxEditText: EditText
    private lateinit var timeEditText: EditText
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var dayLightModeLayout: RelativeLayout
    private lateinit var dayLightModeGroup: RadioGroup
    private lateinit var dayLightModeRadioButton1: RadioButton
    private lateinit var dayLightModeRadioButton2: RadioButton

    // ── lifecycle ─────────────────────────────────────────────────────────────

    @SuppressLint("SetTextI18n")
    fun bindViews(root: View, dialog: Dialog) {
        this.dialog = dialog
        val context = root.context

        deviceNameText = root.findViewById(R.id.dialogLightSensorParamsDeviceName)
        readCurrentBrightnessText = root.findViewById(R.id.dialogLightSensorParamsReadCurrentBrightnessText)
        readKeepBrightnessText = root.findViewById(R.id.dialogLightSensorParamsReadKeepBrightnessText)
        commandText = root.findViewById(R.id.Command_TV)
        canChangeUnit1Text = root.findViewById(R.id.canChangeUnit1_TV)
        canChangeUnit2Text = root.findViewById(R.id.canChangeUnit2_TV)
        refreshButton = root.findViewById(R.id.dialogLightSensorParamsRefreshButton)
        currentBrightnessText = root.findViewById(R.id.dialogLightSensorParamsLuxCurrent)
        luxEditText = root.findViewById(R.id.dialogLightSensorParamsLuxEditText)
        timeEditText = root.findViewById(R.id.dialogLightSensorParamsTimeEditText)
        saveButton = root.findViewById(R.id.dialogLightSensorParamsSave)
        cancelButton = root.findViewById(R.id.dialogLightSensorParamsCancel)
        dayLightModeLayout = root.findViewById(R.id.switchDayLightModeLayout)
        dayLightModeGroup = root.findViewById(R.id.switchDayLightModeRG)
        dayLightModeRadioButton1 = root.findViewById(R.id.constantModeRB)
        dayLightModeRadioButton2 = root.findViewById(R.id.thresholdModeRB)

        // Paired with the unregister in the dismiss listener; EventBus throws if the same instance
        // is registered twice, so bindViews must run once per instance.
        EventBus.getDefault().register(this)

        // Kelvin mode relabels the limits as minimum and maximum temperature with a "K" unit;
        // readKeepBrightnessText may be overwritten again below when threshold mode is active.
        if (withFloatingPoint()) {
            commandText.text = StringBuilder()
                .append(context.getString(R.string.minTempValue))
            readKeepBrightnessText.text = StringBuilder().append(context.getString(R.string.maxTempValue))
            canChangeUnit1Text.text = "K"
            canChangeUnit2Text.text = "K"
            readCurrentBrightnessText.text = StringBuilder()
                .append(context.getString(R.string.readCurrentColorTemperature))
                .append("\n")
                .append("( ")
                .append(context.getString(R.string.sensorPosition))
                .append(" )")
        } else {
            readCurrentBrightnessText.text = StringBuilder()
                .append(context.getString(R.string.readCurrentBrightness))
                .append("\n")
                .append("( ")
                .append(context.getString(R.string.sensorPosition))
                .append(" )")
            readKeepBrightnessText.text = StringBuilder()
                .append(context.getString(R.string.setUponstanceBrightness))
                .append("\n")
                .append("( ")
                .append(context.getString(R.string.sensorPosition))
                .append(" )")
        }

        deviceNameText.text = getDialogTitle()
        // If no gateway exists at deviceId, the safe call skips sending and the click does
        // nothing.
        refreshButton.setOnClickListener {
            GatewayManager.getInstance().getGatewayByIndex(deviceId)
                ?.let { gw ->
                    gw.sendPacket(
                        ReadLuxCommand.factory
                            .create(gw, getDeviceAddress(), getDeviceChannel())
                            .setIsNoCommandOrder(getDeviceAddress())
                    )
                }
        }

        // For example, a brightness of 5000 shows "5000 K" in Kelvin mode; otherwise 300 shows
        // "300 " followed by the lux string resource.
        if (withFloatingPoint()) {
            currentBrightnessText.text = getCurrentBrightness().toString() + " K"
        } else {
            currentBrightnessText.text = "${getCurrentBrightness()} ${
                currentBrightnessText.context.getString(R.string.lux)
            }"
        }
        // Both fields start as decimal strings of the subclass values, and saveParams later reads
        // them back as edited text.
        luxEditText.setText(getLuxValue().toString())
        timeEditText.setText(getTimeValue().toString())

        if (supportsDayLightMode()) {
            dayLightModeLayout.visibility = View.VISIBLE
            // 0xC000 equals 0xC0 shifted left by 8 bits. setMode is called here explicitly because
            // the radios are checked before the change listener below is attached, so that
            // listener does not fire for the initial state.
            if (getMode() == 0xC0) {
                readKeepBrightnessText.text = context.getString(R.string.setThresholdValue)
                dayLightModeRadioButton2.isChecked = true
                setMode(0xC000)
            } else {
                dayLightModeRadioButton1.isChecked = true
                setMode(0x8000)
            }
        } else {
            // With no daylight-mode support, setMode is never called during binding.
            dayLightModeLayout.visibility = View.GONE
        }
        // Fires only on user changes after binding; each branch restores the matching label and
        // reports the same mode values used above.
        dayLightModeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.constantModeRB -> {
                    readKeepBrightnessText.text = StringBuilder()
                        .append(context.getString(R.string.setUponstanceBrightness))
                        .append("\n")
                        .append("( ")
                        .append(context.getString(R.string.sensorPosition))
                        .append(" )")
                    setMode(0x8000)
                }
                R.id.thresholdModeRB -> {
                    readKeepBrightnessText.text = context.getString(R.string.setThresholdValue)
                    setMode(0xC000)
                }
            }
        }

        // Cancel only calls the hook; the dialog stays open unless onCancel dismisses it.
        cancelButton.setOnClickListener { onCancel() }
        // Saving does not dismiss the dialog here; subclasses can call dismissDialog for that.
        saveButton.setOnClickListener { saveParams(luxEditText.text.toString(), timeEditText.text.toString()) }
        // Unregisters on every dismissal path, including back press and outside touch, so no later
        // events reach a closed dialog.
        dialog.setOnDismissListener { EventBus.getDefault().unregister(this@LightSensorParamsDialog) }
    }

    /**
     * Called when the Cancel button is pressed.
     * Does nothing by default.
     */
    open fun onCancel() {}

    // ── setters implemented by subclass ──────────────────────────────────────

    protected abstract fun setLux(currentLux: Int)
    /**
     * Called by this class only with 0x8000 for constant mode or 0xC000 for threshold mode.
     */
    protected abstract fun setMode(mode: Int)

    // ── event handling ────────────────────────────────────────────────────────

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceLightSensorParams(indexedSceneMessage: IndexedSceneMessage) {
        val packet = indexedSceneMessage.packet
        // Arrays.equals compares address contents rather than references; messages from other
        // devices or channels are ignored.
        if (Arrays.equals(packet.deviceAddress, getDeviceAddress())
            && packet.mode.toInt() == getDeviceChannel().toInt()
        ) {
            // The decoded value goes only to setLux; the label below is redrawn from
            // getCurrentBrightness, not from this value directly.
            setLux(ByteUtils.bytesToShort(packet.energyBytes))
            if (withFloatingPoint()) {
                // Uses the same formats as bindViews so a refresh matches the initial display.
                currentBrightnessText.text = "${getCurrentBrightness()} K"
            } else {
                currentBrightnessText.text = "${getCurrentBrightness()} ${
                    currentBrightnessText.context.getString(R.string.lux)
                }"
            }
        }
    }
}
