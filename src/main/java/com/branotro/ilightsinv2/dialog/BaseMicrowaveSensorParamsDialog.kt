/*
 * Provides a reusable dialog for editing a microwave sensor's brightness levels, hold times and
 * detection distance, while subclasses supply and store every value through the abstract getters
 * and setters. A caller passes an inflated view and its Dialog to bindViews, which caches the
 * widgets and then runs populateViews. populateViews registers the instance on the default
 * EventBus, fills the widgets from the getters and attaches listeners that write each choice
 * straight back through the setters. Pressing refresh sends a read command through the gateway,
 * and the matching SequencedPacket, delivered on the main thread, updates the live brightness
 * reading. Dismissing the dialog unregisters the instance, so it stays subscribed only while the
 * dialog is open.
 */
package com.branotro.ilightsinv2.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.message.SequencedPacket
import com.branotro.ilightsinv2.command.ReadMicrowaveSensorCommand
import com.branotro.ilightsinv2.util.ByteUtils
import java.util.Arrays
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every widget below is lateinit and is assigned only in bindViews, so no other member may run
 * before bindViews has been called.
 */
abstract class BaseMicrowaveSensorParamsDialog {
    /**
     * Supplies the context for string lookups, and its dismiss listener is where the EventBus
     * registration is undone.
     */
    private lateinit var dialog: Dialog
    private lateinit var dialogTitleText: TextView
    private lateinit var readCurrentBrightnessText: TextView
    private lateinit var currentBrightnessValue: TextView
    private lateinit var refreshButton: Button
    private lateinit var currentBrightnessLayout: RelativeLayout

    private lateinit var autoBrightnessCheckBox: CheckBox
    private lateinit var maxBrightnessLeftText: TextView
    private lateinit var maxBrightnessButton: Button
    private lateinit var maxBrightnessAdValue: EditText
    private lateinit var centerBrightnessLeftText: TextView
    private lateinit var centerBrightnessButton: Button
    private lateinit var minBrightnessLeftText: TextView
    private lateinit var minBrightnessButton: Button
    /**
     * The keep-time inputs and the auto-time inputs are protected so subclasses can read what the
     * user typed when saving.
     */
    protected lateinit var maxBrightnessKeepTimeLayout: LinearLayout
    protected lateinit var maxBrightnessKeepTimeEditText: EditText
    protected lateinit var centerBrightnessKeepTimeLayout: LinearLayout
    protected lateinit var centerBrightnessKeepTimeEditText: EditText
    private lateinit var sensorDistanceButton: Button

    private lateinit var sensorDistanceLeftText: TextView

    private lateinit var maxKeepTimeLeftText: TextView
    private lateinit var centerKeepTimeLeftText: TextView
    private lateinit var maxBrightnessPercentText: TextView
    private lateinit var cancelButton: Button
    private lateinit var saveButton: Button
    private lateinit var maxBrightnessSensorNameText: TextView

    private lateinit var dialogMaxBrightnessTimeAuto: CheckBox
    private lateinit var dialogMidBrightnessTimeAuto: CheckBox
    private lateinit var keepLongAutoTimeLayout: RelativeLayout
    private lateinit var sensorRunNumLayout: RelativeLayout
    protected lateinit var keepLongAutoTimeEd: EditText
    protected lateinit var sensorRunNumEd: EditText

    /**
     * The subclass owns all sensor state; the dialog holds no copies, so every picker and checkbox
     * reads and writes through these accessors at the moment it is used.
     */
    protected abstract fun getDeviceIndex(): Int
    protected abstract fun getDeviceAddress(): ByteArray
    protected abstract fun getChannel(): Byte
    protected abstract fun getRawParams(): ByteArray
    protected abstract fun getTitle(): String
    protected abstract fun getMaxBrightness(): Int
    protected abstract fun getMinBrightness(): Int
    protected abstract fun getCenterBrightness(): Int
    protected abstract fun getCurrentBrightness(): Int
    protected abstract fun getAdBrightness(): Int
    protected abstract fun getMaxKeepTime(): Int
    protected abstract fun getCenterKeepTime(): Int
    protected abstract fun getSensorName(): String?
    protected abstract fun getSensorType(): Int
    protected abstract fun getSensorDistanceIndex(): Int
    protected abstract fun isAutoBrightness(): Boolean
    protected abstract fun isAutoBrightnessSupported(): Boolean
    protected abstract fun setAutoBrightness(boolean: Boolean)
    protected abstract fun isKeepTimeSupported(): Boolean
    protected abstract fun setMaxBrightness(max: Int)
    protected abstract fun setMinBrightness(min: Int)
    protected abstract fun setCenterBrightness(center: Int)
    protected abstract fun setCurrentBrightness(current: Int)
    /**
     * Invoked by the save button. Apart from getMaxBrightnessAdText, this class never reads the
     * edit texts back, so typed values reach the model only through this implementation.
     */
    abstract fun onSave()
    protected abstract fun setSensorDistanceIndex(value: Int)
    protected abstract fun isMaxKeepTimeAuto():Boolean
    protected abstract fun isCenterKeepTimeAuto():Boolean
    protected abstract fun setMaxKeepTimeAuto(value:Boolean)
    protected abstract fun setCenterKeepTimeAuto(value:Boolean)
    protected abstract fun getKeepLongAutoTime():Int
    protected abstract fun getSensorRunNum():Int
    /**
     * Returns the raw text of the AD input, unparsed, so it can be empty or non-numeric.
     */
    fun getMaxBrightnessAdText() = maxBrightnessAdValue.text.toString()

    /**
     * Reads the model, not the checkbox; the checkbox listener keeps the two in step.
     */
    fun getAutoBrightnessChecked() = isAutoBrightness()

    /**
     * Must run once per showing: it registers on EventBus, and the registration is only undone
     * when the dialog is dismissed.
     */
    open fun populateViews() {
        val context = dialog.context
        EventBus.getDefault().register(this)

        dialogTitleText.text = getTitle()
        readCurrentBrightnessText.text = "${context.getString(R.string.brightnesses)}\n"
            .plus("( ")
            .plus(context.getString(R.string.read_real_time))
            .plus(" )")
        maxKeepTimeLeftText.text = context.getString(R.string.max_brightness_keep_time)
        centerKeepTimeLeftText.text = context.getString(R.string.mid_brightness_keep_time)

        currentBrightnessValue.text = getCurrentBrightness().toString()
        refreshButton.setOnClickListener {
            // If no gateway exists at this device index, the click sends nothing and the displayed
            // value stays as it was.
            GatewayManager.getInstance().getGatewayByIndex(getDeviceIndex())?.let { gateway ->
                gateway.sendPacket(
                    ReadMicrowaveSensorCommand.get(gateway, getDeviceAddress(), getChannel())
                        .setIsNoCommandOrder(getDeviceAddress()).setPacketRetryCount(1))
            }
        }
        if (isAutoBrightnessSupported()) {
            autoBrightnessCheckBox.visibility = View.VISIBLE
            autoBrightnessCheckBox.isChecked = isAutoBrightness()
            // isChecked is set before this listener is attached, so the initial state does not
            // fire it; the explicit branch below lays out the views for that initial state
            // instead.
            autoBrightnessCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    showAdValueInput()
                    setAutoBrightness(true)
                    // Refills the AD input from the model each time auto brightness is switched
                    // on.
                    maxBrightnessAdValue.setText(getAdBrightness().toString())
                } else {
                    showButtonInput()
                    setAutoBrightness(false)
                }
            }
            if (isAutoBrightness()) {
                showAdValueInput()
                setAutoBrightness(true)
            } else {
                showButtonInput()
                setAutoBrightness(false)
            }
        } else {
            autoBrightnessCheckBox.visibility = View.GONE
            showButtonInput()
            setAutoBrightness(false)
        }

        // Runs after the branch above, so the AD input is filled in every case, even when auto
        // brightness is unsupported and the input is hidden.
        maxBrightnessAdValue.setText(getAdBrightness().toString())
        // Clamps the stored maximum to 100 before it is shown on the button and before the center
        // picker compares it with 100.
        if (getMaxBrightness() > 100) setMaxBrightness(100)
        val sensorName = getSensorName()
        // Because this runs after showButtonInput or showAdValueInput, a named sensor overrides
        // their visibility choices: the max button and percent text are hidden and a warning
        // containing the name is shown.
        if (sensorName != null) {
            maxBrightnessButton.visibility = View.GONE
            maxBrightnessPercentText.visibility = View.GONE
            maxBrightnessSensorNameText.visibility = View.VISIBLE
            maxBrightnessSensorNameText.text = "${context.getString(R.string.micro_wave_has_same_sensor)}( $sensorName )${context.getString(
                    R.string.same_sensor_warning)}"
        } else {
            maxBrightnessButton.text = getMaxBrightness().toString()
            maxBrightnessButton.setOnClickListener {
                // Only values above the current center brightness are offered
                val maxBrightnessOptions = if (getCenterBrightness() == 0)
                    // When the center is 0, every maximum from 10 to 100 is allowed.
                    BaseMicrowaveSensorParamsDialog.maxBrightnessOptions
                else {
                    val minValue =
                        BaseMicrowaveSensorParamsDialog.maxBrightnessOptions.indexOf(getCenterBrightness().toString()) + 1
                    BaseMicrowaveSensorParamsDialog.maxBrightnessOptions.sliceArray(minValue until BaseMicrowaveSensorParamsDialog.maxBrightnessOptions.size)
                }
                showOptionsDialog(
                    maxBrightnessButton,
                    maxBrightnessLeftText.text.toString(),
                    maxBrightnessOptions
                ) { _, which ->
                    maxBrightnessButton.text = maxBrightnessOptions[which]
                    // The picker index refers to the sliced array, so the value is read from that
                    // array and not from the companion list.
                    setMaxBrightness(maxBrightnessOptions[which].toInt())
                }
            }
        }
        centerBrightnessButton.text = getCenterBrightness().toString()
        centerBrightnessButton.setOnClickListener {
            // Only values between the current minimum and maximum brightness are offered
            val centerBrightnessOptions = if (getMaxBrightness() == 100 && getMinBrightness() == 0)
                // A maximum of 100 and a minimum of 0 leave the whole 0 to 90 range open.
                BaseMicrowaveSensorParamsDialog.centerBrightnessOptions
            else {
                // Example: minimum 20 is at index 2, so the slice starts at 3 ("30").
                val minValue =
                    if (getMinBrightness() == 0) 0 else
                        BaseMicrowaveSensorParamsDialog.centerBrightnessOptions.indexOf(
                            getMinBrightness().toString()
                        ) + 1
                // Example: maximum 70 is at index 7 and the end is exclusive, so with minimum 20
                // the choices are 30 to 60.
                val maxValue = if (getMaxBrightness() == 100)
                    BaseMicrowaveSensorParamsDialog.centerBrightnessOptions.size else
                    BaseMicrowaveSensorParamsDialog.centerBrightnessOptions.indexOf(getMaxBrightness().toString())

                BaseMicrowaveSensorParamsDialog.centerBrightnessOptions.sliceArray(minValue until maxValue)
            }
            showOptionsDialog(
                centerBrightnessButton,
                centerBrightnessLeftText.text.toString(),
                centerBrightnessOptions
            ) { _, which ->
                centerBrightnessButton.text = centerBrightnessOptions[which]
                setCenterBrightness(centerBrightnessOptions[which].toInt())
            }
        }
        minBrightnessButton.text = getMinBrightness().toString()
        minBrightnessButton.setOnClickListener {
            // Only values below the current center brightness are offered
            val minBrightnessOptions = if (getCenterBrightness() == 90)
                BaseMicrowaveSensorParamsDialog.minBrightnessOptions
            else {
                val maxValue =
                    BaseMicrowaveSensorParamsDialog.minBrightnessOptions.indexOf(getCenterBrightness().toString())

                BaseMicrowaveSensorParamsDialog.minBrightnessOptions.sliceArray(0 until maxValue)
            }
            showOptionsDialog(
                minBrightnessButton,
                minBrightnessLeftText.text.toString(),
                minBrightnessOptions
            ) { _, which ->
                minBrightnessButton.text = minBrightnessOptions[which]
                setMinBrightness(minBrightnessOptions[which].toInt())
            }
        }
        // The edit texts show ten times the stored value, e.g. a stored 6 appears as "60".
        maxBrightnessKeepTimeEditText.setText((getMaxKeepTime() * 10).toString())
        centerBrightnessKeepTimeEditText.setText((getCenterKeepTime() * 10).toString())
        // Sensor type 0x01 picks from the nine-entry long distance list; any other type uses the
        // five-entry short list.
        if (getSensorType() == 0x01) {
            sensorDistanceButton.text = try {
                // The stored index is 1-based. An index outside the list (e.g. 0, which becomes
                // -1) throws, and the catch falls back to the first entry.
                sensorDistanceLongOptions[getSensorDistanceIndex() - 1]
            } catch (e:Exception) {
                sensorDistanceLongOptions[0]
            }
            sensorDistanceButton.setOnClickListener {
                showOptionsDialog(
                    sensorDistanceButton,
                    sensorDistanceLeftText.text.toString(),
                    sensorDistanceLongOptions
                ) { _, which ->
                    sensorDistanceButton.text = sensorDistanceLongOptions[which]
                    // Stores the picker position plus one to keep the 1-based convention read
                    // above.
                    setSensorDistanceIndex(which + 1)
                }
            }
        } else {
            sensorDistanceButton.text = try {
                sensorDistanceShortOptions[getSensorDistanceIndex() - 1]
            } catch (e:Exception) {
                sensorDistanceShortOptions[0]
            }
            sensorDistanceButton.setOnClickListener {
                showOptionsDialog(sensorDistanceButton,
                    sensorDistanceLeftText.text.toString(),
                    sensorDistanceShortOptions) { _, which ->
                    sensorDistanceButton.text = sensorDistanceShortOptions[which]
                    setSensorDistanceIndex(which + 1)
                }
            }
        }
        // Auto keep-time controls are shown only when the subclass supports keep time and the raw
        // parameter block is at least 20 bytes; otherwise both auto checkboxes are hidden.
        if (isKeepTimeSupported() && getRawParams().size >=20){
            // The shared auto-time inputs are visible whenever at least one brightness level uses
            // automatic hold time, and each level's manual input is hidden while that level is
            // automatic.
            if (isMaxKeepTimeAuto() || isCenterKeepTimeAuto()) {
                showAutoTimeLayouts()
                if (isMaxKeepTimeAuto())
                    maxBrightnessKeepTimeLayout.visibility = View.GONE
                else
                    maxBrightnessKeepTimeLayout.visibility = View.VISIBLE

                if (isCenterKeepTimeAuto())
                    centerBrightnessKeepTimeLayout.visibility = View.GONE
                else
                    centerBrightnessKeepTimeLayout.visibility = View.VISIBLE
            } else {
                hideAutoTimeLayouts()
                maxBrightnessKeepTimeLayout.visibility = View.VISIBLE
                centerBrightnessKeepTimeLayout.visibility = View.VISIBLE
            }
            // Like the manual keep times, the long auto time is shown multiplied by ten; the run
            // count is shown unscaled.
            keepLongAutoTimeEd.setText(("${getKeepLongAutoTime()*10}"))
            sensorRunNumEd.setText(("${getSensorRunNum()}"))
        } else {
            dialogMaxBrightnessTimeAuto.visibility = View.GONE
            dialogMidBrightnessTimeAuto.visibility = View.GONE
        }

        // Checked state and listeners are set even when the checkboxes were hidden above;
        // isChecked is assigned before each listener so the initial state does not trigger it.
        dialogMaxBrightnessTimeAuto.isChecked = isMaxKeepTimeAuto()
        dialogMaxBrightnessTimeAuto.setOnCheckedChangeListener { _, b ->
            if (b) {
                setMaxKeepTimeAuto(true)
                maxBrightnessKeepTimeLayout.visibility = View.GONE
            } else {
                setMaxKeepTimeAuto(false)
                maxBrightnessKeepTimeLayout.visibility = View.VISIBLE
            }
            // Re-evaluated on every toggle, so the shared auto-time inputs disappear only once
            // both levels are manual.
            if (isMaxKeepTimeAuto() || isCenterKeepTimeAuto()) {
                showAutoTimeLayouts()
            } else {
                hideAutoTimeLayouts()
            }
        }
        dialogMidBrightnessTimeAuto.isChecked = isCenterKeepTimeAuto()
        dialogMidBrightnessTimeAuto.setOnCheckedChangeListener { _, b ->
            if (b) {
                setCenterKeepTimeAuto(true)
                centerBrightnessKeepTimeLayout.visibility = View.GONE
            } else {
                setCenterKeepTimeAuto(false)
                centerBrightnessKeepTimeLayout.visibility = View.VISIBLE
            }
            if (isMaxKeepTimeAuto() || isCenterKeepTimeAuto()) {
                showAutoTimeLayouts()
            } else {
                hideAutoTimeLayouts()
            }
        }
        // The default onCancel does nothing, so the cancel button leaves the dialog open unless a
        // subclass overrides it.
        cancelButton.setOnClickListener { onCancel() }
        saveButton.setOnClickListener { onSave() }
        // Pairs with the register call at the top of this method, ending event delivery when the
        // dialog closes.
        dialog.setOnDismissListener { EventBus.getDefault().unregister(this) }
    }
    private fun hideAutoTimeLayouts() {
        keepLongAutoTimeLayout.visibility = View.GONE
        sensorRunNumLayout.visibility = View.GONE
    }
    private fun showAutoTimeLayouts() {
        keepLongAutoTimeLayout.visibility = View.VISIBLE
        sensorRunNumLayout.visibility = View.VISIBLE
    }
    /**
     * AD mode: the live brightness row and the AD input replace the percent button and its label.
     */
    private fun showAdValueInput() {
        currentBrightnessLayout.visibility = View.VISIBLE
        maxBrightnessPercentText.visibility = View.GONE
        maxBrightnessAdValue.visibility = View.VISIBLE
        maxBrightnessButton.visibility = View.GONE
    }
    /**
     * Percent mode: the reverse of showAdValueInput, hiding the live brightness row and the AD
     * input.
     */
    private fun showButtonInput() {
        currentBrightnessLayout.visibility = View.GONE
        maxBrightnessPercentText.visibility = View.VISIBLE
        maxBrightnessAdValue.visibility = View.GONE
        maxBrightnessButton.visibility = View.VISIBLE
    }

    /**
     * Delivered on the main thread, so the handler can write to the TextView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceMicrowaveSensorParamsEvent(event: SequencedPacket) {
        val devicePowerPacket = event.packet
        // All of the following must match: device address by content, packet mode against this
        // channel, and event sequence against the device index; any mismatch ignores the packet.
        if (!Arrays.equals(getDeviceAddress(), devicePowerPacket.deviceAddress)
            || getChannel() != devicePowerPacket.mode
            || getDeviceIndex() != event.sequence
        ) return

        // The two-byte costBytes field is converted to a short and stored as the current
        // brightness before it is displayed.
        setCurrentBrightness(ByteUtils.bytesToShort(devicePowerPacket.costBytes))
        currentBrightnessValue.text = getCurrentBrightness().toString()
    }

    /**
     * The view must come from a layout that contains every ID below, because each result is
     * assigned to a non-null lateinit field.
     */
    fun bindViews(view: View, dialog: Dialog) {
        this.dialog = dialog
        dialogTitleText = view.findViewById(R.id.dialog_title_text)
        readCurrentBrightnessText = view.findViewById(R.id.read_current_brightness_text)
        currentBrightnessValue = view.findViewById(R.id.current_brightness_value)
        refreshButton = view.findViewById(R.id.refresh_button)
        currentBrightnessLayout = view.findViewById(R.id.show_current_brightness)

        autoBrightnessCheckBox = view.findViewById(R.id.auto_brightness_checkbox)
        maxBrightnessLeftText = view.findViewById(R.id.max_brightness_left_text)
        maxBrightnessButton = view.findViewById(R.id.max_brightness_button)
        maxBrightnessAdValue = view.findViewById(R.id.max_brightness_ad_value)
        centerBrightnessLeftText = view.findViewById(R.id.center_brightness_left_text)
        centerBrightnessButton = view.findViewById(R.id.center_brightness_button)
        minBrightnessLeftText = view.findViewById(R.id.min_brightness_left_text)
        minBrightnessButton = view.findViewById(R.id.min_brightness_button)
        maxBrightnessKeepTimeLayout = view.findViewById(R.id.max_brightness_keep_time_layout)
        centerBrightnessKeepTimeLayout = view.findViewById(R.id.center_brightness_keep_time_layout)
        maxBrightnessKeepTimeEditText = view.findViewById(R.id.max_brightness_keep_time_ed)
        centerBrightnessKeepTimeEditText = view.findViewById(R.id.center_brightness_keep_time_ed)
        sensorDistanceButton = view.findViewById(R.id.sensor_distance_button)
        sensorDistanceLeftText = view.findViewById(R.id.sensor_distance_left_text)
        maxKeepTimeLeftText = view.findViewById(R.id.max_keep_time_left_text)
        centerKeepTimeLeftText = view.findViewById(R.id.center_keep_time_left_text)
        maxBrightnessPercentText = view.findViewById(R.id.max_brightness_percent_text)
        cancelButton = view.findViewById(R.id.cancel_button)
        saveButton = view.findViewById(R.id.save_button)
        maxBrightnessSensorNameText = view.findViewById(R.id.max_brightness_sensor_name_text)


        dialogMaxBrightnessTimeAuto = view.findViewById(R.id.dialog_max_brightness_time_auto)
        dialogMidBrightnessTimeAuto = view.findViewById(R.id.dialog_mid_brightness_time_auto)
        keepLongAutoTimeLayout = view.findViewById(R.id.keepLongAutoTimeLayout)
        sensorRunNumLayout = view.findViewById(R.id.sensorRunNumLayout)
        keepLongAutoTimeEd = view.findViewById(R.id.keepLongAutoTimeEd)
        sensorRunNumEd = view.findViewById(R.id.sensorRunNumEd)

        // Called last so that every widget is assigned before populateViews uses it.
        populateViews()
    }

    /**
     * Dismissing fires the dismiss listener set in populateViews, which also unregisters from
     * EventBus.
     */
    protected fun dismissDialogWindow() {
        dialog.dismiss()
    }
    /**
     * Hook for the cancel button; it is open with an empty body, so subclasses choose what
     * cancelling does.
     */
    open fun onCancel() {}

    /**
     * Shows a plain list picker titled with the row's label text; the listener receives the index
     * of the tapped item in the given options array.
     */
    private fun showOptionsDialog(
        view: View,
        title: String,
        options: Array<String>,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(view.context)
            .setTitle(title)
            .setItems(options, listener)
            .show()
    }

    /**
     * Options are stored as strings so they can be passed straight to the list picker; chosen
     * brightness values are parsed back with toInt.
     */
    companion object {
        /**
         * The maximum starts at 10, the center at 0 and the minimum also includes 5, so the
         * index-based slicing in populateViews works on three different lists.
         */
        private val maxBrightnessOptions = arrayOf(
            "10", "20", "30", "40", "50", "60", "70", "80", "90", "100"
        )
        private val centerBrightnessOptions = arrayOf(
            "0", "10", "20", "30", "40", "50", "60", "70", "80", "90"
        )
        private val minBrightnessOptions = arrayOf(
            "0", "5", "10", "20", "30", "40", "50", "60", "70", "80"
        )
        /**
         * Distance lists are public and are indexed with the 1-based sensor distance index minus
         * one.
         */
        val sensorDistanceShortOptions =
            arrayOf(
                "100",
                "90",
                "80",
                "70",
                "60"
            )
        val sensorDistanceLongOptions =
            arrayOf("100", "90", "80", "70", "60", "50", "40", "30", "20")
    }
}
