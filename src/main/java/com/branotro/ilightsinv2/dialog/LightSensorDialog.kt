/*
 * Drives a light sensor settings dialog: initView binds the views, fills them from the subclass's
 * abstract getters and registers with EventBus until the dialog is dismissed. The refresh button
 * sends a lux read command to the gateway, and matching IndexedSceneMessage events update the
 * brightness label through setCurrentBrightness. Save hands the field text to onSave as strings,
 * with zeros for any disabled group.
 */
package com.branotro.ilightsinv2.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.message.IndexedSceneMessage
import com.branotro.ilightsinv2.command.ReadLuxCommand
import com.branotro.ilightsinv2.util.ByteUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class LightSensorDialog {
	private lateinit var dialog: Dialog
	private lateinit var dialogTitleText: TextView
	private lateinit var readCurrentBrightnessText: TextView
	private lateinit var currentBrightnessText: TextView
	private lateinit var orderTimeEd: EditText
	private lateinit var lightTurnOnLuxEd: EditText
	private lateinit var lightTurnOffLuxEd: EditText
	private lateinit var brightnessWarmLuxEd: EditText
	private lateinit var brightnessColdLuxEd: EditText
	private lateinit var lightCheckBox: CheckBox
	private lateinit var brightnessCheckBox: CheckBox
	private lateinit var refreshButton: Button
	private lateinit var saveButton: Button
	private lateinit var cancelButton: Button

	// Ambient brightness updates from da gateway
	@Subscribe(threadMode = ThreadMode.MAIN)
	@SuppressLint("SetTextI18n")
	fun onDeviceLightSensorParams(message: IndexedSceneMessage) {
		// Runs on the main thread so it can write the label; only packets whose address bytes
		// match by content and whose mode equals deviceChannel count.
		if (message.packet.deviceAddress.contentEquals(deviceAddress) && message.packet.mode == deviceChannel) {
			setCurrentBrightness(ByteUtils.bytesToShort(message.packet.energyBytes))
			// The label reads currentBrightness back after the setter, so it shows whatever the
			// subclass stored.
			currentBrightnessText.text = "$currentBrightness ${currentBrightnessText.context.getString(R.string.brightness_value_lux)}"
		}
	}

	/**
	 * Initializes the dialog views and sets up da click listeners.
	 * @param view The inflated layout view.
	 * @param dialog Da parent dialog context.
	 */
	@SuppressLint("SetTextI18n")
	fun initView(view: View, dialog: Dialog) {
		this.dialog = dialog
		val ctx = view.context

		// Bindin' all dis UI magic
		dialogTitleText = view.findViewById(R.id.tv_title)
		readCurrentBrightnessText = view.findViewById(R.id.tv_read_current_brightness)
		currentBrightnessText = view.findViewById(R.id.tv_current_brightness)
		orderTimeEd = view.findViewById(R.id.et_light_sensor_time)
		lightTurnOnLuxEd = view.findViewById(R.id.et_luminance_on)
		lightTurnOffLuxEd = view.findViewById(R.id.et_luminance_off)
		brightnessWarmLuxEd = view.findViewById(R.id.et_brightness_on)
		brightnessColdLuxEd = view.findViewById(R.id.et_brightness_off)
		lightCheckBox = view.findViewById(R.id.checkbox_luminance)
		brightnessCheckBox = view.findViewById(R.id.checkbox_brightness)
		refreshButton = view.findViewById(R.id.btn_read_brightness)
		saveButton = view.findViewById(R.id.dialogLightSensor2Save)
		cancelButton = view.findViewById(R.id.dialogLightSensor2Cancel)

		// Registered only after every view is bound, so an event never finds currentBrightnessText
		// unset; a second initView on the same instance makes EventBus throw, as it is already
		// registered.
		EventBus.getDefault().register(this)
		dialogTitleText.text = title
		readCurrentBrightnessText.text = "${ctx.getString(R.string.brightness_label)}\n( ${ctx.getString(R.string.refresh)} )"
		currentBrightnessText.text = "$currentBrightness ${currentBrightnessText.context.getString(R.string.brightness_value_lux)}"
		orderTimeEd.setText(orderTime.toString())

		// Load up the saved vibes
		lightTurnOnLuxEd.setText(lightTurnOnLux.toString())
		lightTurnOffLuxEd.setText(lightTurnOffLux.toString())
		brightnessWarmLuxEd.setText(brightnessWarmLux.toString())
		brightnessColdLuxEd.setText(brightnessColdLux.toString())

		// A group starts checked when either saved value is nonzero, e.g. on 0 and off 50 gives
		// checked. It is set before the listeners exist, so it does not rewrite the fields.
		lightCheckBox.isChecked = lightTurnOnLux != 0 || lightTurnOffLux != 0
		brightnessCheckBox.isChecked = brightnessWarmLux != 0 || brightnessColdLux != 0

		// Checkbox logic - zero the fields when unchecked, restore the saved values when checked
		lightCheckBox.setOnCheckedChangeListener { b, _ ->
			if (!b.isChecked) {
				lightTurnOnLuxEd.setText("0")
				lightTurnOffLuxEd.setText("0")
			} else {
				// Rechecking restores the saved getter values, not typed ones: saved 30, typed 45,
				// uncheck then check shows 30.
				lightTurnOnLuxEd.setText(lightTurnOnLux.toString())
				lightTurnOffLuxEd.setText(lightTurnOffLux.toString())
			}
		}

		brightnessCheckBox.setOnCheckedChangeListener { b, _ ->
			if (!b.isChecked) {
				brightnessWarmLuxEd.setText("0")
				brightnessColdLuxEd.setText("0")
			} else {
				brightnessWarmLuxEd.setText(brightnessWarmLux.toString())
				brightnessColdLuxEd.setText(brightnessColdLux.toString())
			}
		}

		cancelButton.setOnClickListener { onCancel() }

		saveButton.setOnClickListener {
			// With both groups unchecked the click does nothing; nothing here dismisses the dialog
			// after onSave.
			if (lightCheckBox.isChecked || brightnessCheckBox.isChecked) {
				// Text is passed unparsed, so an empty field arrives as an empty string; the off
				// value comes before the on value, as in onSave's parameters.
				onSave(
					lightCheckBox.isChecked,
					brightnessCheckBox.isChecked,
					orderTimeEd.text.toString(),
					if (lightCheckBox.isChecked) lightTurnOffLuxEd.text.toString() else "0",
					if (lightCheckBox.isChecked) lightTurnOnLuxEd.text.toString() else "0",
					if (brightnessCheckBox.isChecked) brightnessWarmLuxEd.text.toString() else "0",
					if (brightnessCheckBox.isChecked) brightnessColdLuxEd.text.toString() else "0"
				)
			}
		}

		// Refresh da ambient brightness from da actual sensor
		refreshButton.setOnClickListener {
			// If no gateway exists at index deviceId, nothing is sent and nothing is shown.
			GatewayManager.getInstance().getGatewayByIndex(deviceId)?.let { gateway ->
				gateway.sendPacket(
					ReadLuxCommand.factory.create(gateway, deviceAddress, deviceChannel)
				)
			}
		}

		// A Dialog keeps one dismiss listener, so setting another later would replace this one and
		// leave the subscriber registered.
		dialog.setOnDismissListener {
			EventBus.getDefault().unregister(this)
		}
	}

	/** Yo, just yeet the dialog away */
	protected fun dismissDialog() {
		// Requires initView first, since dialog is lateinit.
		dialog.dismiss()
	}

	/** Update dat current brightness playa */
	protected abstract fun setCurrentBrightness(i: Int)

	/** Slide into the callback when user hits save */
	abstract fun onSave(
		lightEnable: Boolean,
		brightnessEnable: Boolean,
		timePeriod: String,
		luminanceOff: String,
		luminanceOn: String,
		brightnessWarm: String,
		brightnessCold: String
	)

	/** Hook to catch user cancellations */
	open fun onCancel() {}

	// Bridge getters to keep ya parent class sensible
	protected abstract val title: String
	/**
	 * Compared by content, so a new array holding the same bytes still matches incoming packets.
	 */
	protected abstract val deviceAddress: ByteArray
	protected abstract val deviceChannel: Byte
	protected abstract val deviceId: Int
	protected abstract val currentBrightness: Int
	protected abstract val orderTime: Int
	/**
	 * The four lux getters are read at init and again each time their group's checkbox is
	 * rechecked.
	 */
	protected abstract val lightTurnOnLux: Int
	protected abstract val lightTurnOffLux: Int
	protected abstract val brightnessWarmLux: Int
	protected abstract val brightnessColdLux: Int
}
