/*
 * Holds the views of a light control dialog and fills them with a starting state. bindViews stores
 * the passed widgets, looks up six temperature labels, then pushes the default brightness, color
 * temperature and picker position from overridable getters into the widgets. The lateinit fields
 * must be set by bindViews before refreshBrightnessText, updateColorTempText or any applyPreset
 * method runs. Color temperature is kept in the range 153..370 and maps linearly onto seek bar
 * progress, with higher temperatures giving lower progress. The open hooks have empty bodies, so
 * subclasses override only the events they need.
 */
package com.branotro.ilightsinv2.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.view.ColorCircleView
import com.branotro.ilightsinv2.view.ColorPickerView
import com.branotro.ilightsinv2.view.FixIOSSwitch

/**
 * Light control panel with brightness and color temperature controls.
 */
abstract class LightControlPanel {

    fun getCurrentTime(): Long = System.currentTimeMillis()

    /**
     * The JvmName is required because the default getter name getCurrentTime would clash on the
     * JVM with the function above.
     */
    @get:JvmName("currentTimeMillis")
    val currentTime: Long
        get() = System.currentTimeMillis()

    var iosSwitch: FixIOSSwitch? = null
    lateinit var brightnessSeekBar: SeekBar
    lateinit var colortemperature_tv: TextView
    lateinit var colorSeekBar: SeekBar
    lateinit var brightness_tv: TextView
    var timestamp = 0L
    lateinit var colorPickerView: ColorPickerView

    lateinit var temperature_1: TextView
    lateinit var temperature_2: TextView
    lateinit var temperature_3: TextView
    lateinit var temperature_4: TextView
    lateinit var temperature_5: TextView
    lateinit var temperature_6: TextView

    /**
     * Built once per instance and returned by getColorTempBytes unless a subclass overrides it.
     */
    private val colorTemp: ByteArray = ByteUtils.shortToBytes(50)

    /**
     * 127 is the largest positive Byte; applyState passes it through ByteUtils.unsignedByte before
     * setting the brightness progress.
     */
    open fun getDefaultBrightness(): Byte = 127

    open fun getColorTempBytes(): ByteArray = colorTemp

    /**
     * applyState moves the picker only when both coordinates are above zero, so this default of 0
     * leaves the picker where it is.
     */
    open fun getColorPickerX() = 0

    open fun getColorPickerY() = 0

    fun onDialogShow(dialog: Dialog) {
    }

    open fun refreshBrightnessText() {
        // Progress above 127 wraps when narrowed to Byte, for example 200 becomes -56, before
        // ByteUtils.toPercentString formats it.
        brightness_tv.text = ByteUtils.toPercentString(brightnessSeekBar.progress.toByte())
    }

    /**
     * The presets only rewrite the six label texts; the seek bar mapping in updateColorTempText
     * stays 153..370 whichever preset is shown.
     */
    @SuppressLint("SetTextI18n")
    fun applyPresetA() {
        // Six labels from 2700K to 6500K in steps of 760K.
        temperature_1.text = "2700K"
        temperature_2.text = "3460K"
        temperature_3.text = "4220K"
        temperature_4.text = "4980K"
        temperature_5.text = "5740K"
        temperature_6.text = "6500K"
    }

    @SuppressLint("SetTextI18n")
    fun applyPresetB() {
        // Steps of 660K from 2700K to 6000K.
        temperature_1.text = "2700K"
        temperature_2.text = "3360K"
        temperature_3.text = "4020K"
        temperature_4.text = "4680K"
        temperature_5.text = "5340K"
        temperature_6.text = "6000K"
    }

    @SuppressLint("SetTextI18n")
    fun applyPresetC() {
        // Steps of 600K from 3000K to 6000K.
        temperature_1.text = "3000K"
        temperature_2.text = "3600K"
        temperature_3.text = "4200K"
        temperature_4.text = "4800K"
        temperature_5.text = "5400K"
        temperature_6.text = "6000K"
    }

    @SuppressLint("SetTextI18n")
    fun applyPresetD() {
        // Steps of 500K from 3000K to 5500K.
        temperature_1.text = "3000K"
        temperature_2.text = "3500K"
        temperature_3.text = "4000K"
        temperature_4.text = "4500K"
        temperature_5.text = "5000K"
        temperature_6.text = "5500K"
    }

    @SuppressLint("SetTextI18n")
    fun applyPresetE() {
        // Steps of 500K from 2500K to 5000K.
        temperature_1.text = "2500K"
        temperature_2.text = "3000K"
        temperature_3.text = "3500K"
        temperature_4.text = "4000K"
        temperature_5.text = "4500K"
        temperature_6.text = "5000K"
    }

    @SuppressLint("SetTextI18n")
    fun applyPresetF() {
        // Steps of 860K from 2200K to 6500K.
        temperature_1.text = "2200K"
        temperature_2.text = "3060K"
        temperature_3.text = "3920K"
        temperature_4.text = "4780K"
        temperature_5.text = "5640K"
        temperature_6.text = "6500K"
    }

    @SuppressLint("SetTextI18n")
    fun applyPresetG() {
        // Steps of 700K from 3000K to 6500K.
        temperature_1.text = "3000K"
        temperature_2.text = "3700K"
        temperature_3.text = "4400K"
        temperature_4.text = "5100K"
        temperature_5.text = "5800K"
        temperature_6.text = "6500K"
    }

    fun bindViews(view: View, title: String,
                  brightnessSeekbar: SeekBar, colorSeekbar: SeekBar, switch_button: FixIOSSwitch?,
                  brightness_tv: TextView, colortemperature_tv: TextView, colorPickerView: ColorPickerView, colorCircleView: ColorCircleView) {
        // The fields must be assigned before applyState and refreshBrightnessText below, which
        // read them and would otherwise throw for an uninitialized lateinit property.
        this.brightnessSeekBar = brightnessSeekbar
        this.colorSeekBar = colorSeekbar
        this.iosSwitch = switch_button
        this.brightness_tv = brightness_tv
        this.colortemperature_tv = colortemperature_tv
        this.colorPickerView = colorPickerView

        temperature_1 = view.findViewById(R.id.temperature_1)
        temperature_2 = view.findViewById(R.id.temperature_2)
        temperature_3 = view.findViewById(R.id.temperature_3)
        temperature_4 = view.findViewById(R.id.temperature_4)
        temperature_5 = view.findViewById(R.id.temperature_5)
        temperature_6 = view.findViewById(R.id.temperature_6)

        applyState(getDefaultBrightness(), getColorTempBytes(), getColorPickerX(), getColorPickerY())
        // Runs after applyState so the label reflects the progress just set.
        refreshBrightnessText()
    }

    /**
     * Event hooks with empty defaults; overriding any of them is optional.
     */
    open fun onSeekStart(seekBar: SeekBar) {
    }

    open fun onSeekProgress(seekBar: SeekBar, progress: Int) {
    }

    open fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    open fun onColorCircleChanged(colorCircleView: ColorCircleView, i: Int, intArray: IntArray, colorPickerView: ColorPickerView) {
    }

    open fun onSwitchStateChanged(enable: Boolean, fromUser: Boolean) {
    }

    open fun onDialogDismiss(dialog: Dialog) {
    }

    open fun onSeekStop(seekBar: SeekBar) {
    }

    open fun onSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    open fun onSeekCommitStart(seekBar: SeekBar) {
    }

    open fun onSeekCommitEnd(seekBar: SeekBar) {
    }

    open fun onColorSeekStart(seekBar: SeekBar) {
    }

    open fun onColorSeekEnd(seekBar: SeekBar) {
    }

    open fun onColorSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    // Maps seek bar progress back onto the color temperature range 153..370
    open fun updateColorTempText(ctMode: Int) {
        val seekBarColortemperaturePos = colorSeekBar.max.toFloat()
        // With max 100, progress 0 gives 370, progress 100 gives 153, and progress 50 gives 217 -
        // 108.5 = 108.5, truncated to 108, plus 153 = 261.
        val ct = (217f - 217f / seekBarColortemperaturePos * colorSeekBar.progress).toInt() + 153
        colortemperature_tv.text = ByteUtils.toColorTemp(ct, ctMode)
    }

    open fun onUpdate() {}

    /**
     * Inverse of updateColorTempText, but it always uses a 0..100 scale, so the two agree only
     * when colorSeekBar.max is 100.
     */
    private fun applyState(brightness: Byte, colorTemperature: ByteArray, colorX: Int, colorY: Int) {
        brightnessSeekBar.progress = ByteUtils.unsignedByte(brightness)
        // Color temperature 370..153 becomes progress 0..100
        val ct = (370f - ByteUtils.bytesToShort(colorTemperature)) / 217f
        // For 261, (370 - 261) / 217 is about 0.502, which gives progress 50 after truncation.
        colorSeekBar.progress = (ct * 100).toInt()
        // A zero or negative coordinate on either axis keeps the picker's current position.
        if (colorX > 0 && colorY > 0) colorPickerView.setPickerPosition(colorX, colorY)
    }

}
