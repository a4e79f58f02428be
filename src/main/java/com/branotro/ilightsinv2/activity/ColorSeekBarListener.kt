/*
 * Scene-row panel for full-colour devices, where brightness, colour temperature and a colour
 * circle all write into the item's sceneState in place. Byte 1 holds brightness, and bytes 2 to 5
 * are shared. They hold either a temperature in bytes 2 and 3 with bytes 4 and 5 zeroed, or x and
 * y bytes from the circle. Whichever control was used last decides what those bytes hold, and
 * dismissing the dialog refreshes the row.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.view.ColorCircleView
import com.branotro.ilightsinv2.view.ColorPickerView

class ColorSeekBarListener(private val click: ColorClickListener) : LightControlPanel() {
    private val level: Byte
    private val levelBytes: ByteArray

    override fun getDefaultBrightness(): Byte = level

    /**
     * This snapshot is taken once; if the state was last set from the circle, levelBytes holds x
     * bytes rather than a temperature.
     */
    init {
        val sceneState = (click.item as SceneDevice.SceneDeviceDetail).sceneState
        level = sceneState[1]
        levelBytes = byteArrayOf(sceneState[3], sceneState[2])
    }

    override fun onSeekStop(seekbar: SeekBar) {
        super.onSeekStop(seekbar)
        if (click.holder.switchView.isCheck() && seekbar.progress == 0) {
            seekbar.progress = 1
        }
        // Example: progress 253 becomes 256 and is clamped to 254, which is stored as the signed
        // byte -2.
        seekbar.progress = seekbar.progress + 3
        if (seekbar.progress > 254) {
            seekbar.progress = 254
        }
        (click.item as SceneDevice.SceneDeviceDetail).sceneState[1] = seekbar.progress.toByte()
    }

    override fun onSeekCommitEnd(seekBar: SeekBar) {
        if (click.holder.switchView.isCheck() && seekBar.progress == 0) {
            seekBar.progress = 1
        }
        // Unlike onSeekStop, no offset is added here, only the upper clamp.
        val comp = if (seekBar.progress > 254) 254 else seekBar.progress
        (click.item as SceneDevice.SceneDeviceDetail).sceneState[1] = comp.toByte()
    }

    override fun getColorTempBytes(): ByteArray {
        return levelBytes
    }

    override fun onUpdate() {
        super.onUpdate()
        // A preset outside 0 to 6 applies nothing, but the text is still updated.
        when (click.preset) {
            0 -> applyPresetA()
            1 -> applyPresetB()
            2 -> applyPresetC()
            3 -> applyPresetD()
            4 -> applyPresetE()
            5 -> applyPresetF()
            6 -> applyPresetG()
        }
        updateColorTempText(click.preset)
    }

    override fun onSeekProgress(seekbar: SeekBar, progress: Int) {
        super.onSeekProgress(seekbar, progress)
        // Progress 0 gives 217 + 153 = 370, and progress max gives 153.
        val temp = (217f - 217f / seekbar.max * progress).toInt()
        colortemperature_tv.text = ByteUtils.toColorTemp(temp + 153, click.preset)
    }

    override fun onColorSeekEnd(seekbar: SeekBar) {
        val temp = (217f - 217f / seekbar.max * seekbar.progress.toFloat()).toInt()
        val tempBytes = ByteUtils.shortToBytes(temp + 153)
        val sceneState = (click.item as SceneDevice.SceneDeviceDetail).sceneState
        sceneState[2] = tempBytes[1]
        sceneState[3] = tempBytes[0]
        // Zeroing bytes 4 and 5 clears any y value the colour circle left.
        sceneState[4] = 0
        sceneState[5] = 0
    }

    override fun onSeekStart(seekBar: SeekBar) {
        super.onSeekStart(seekBar)
        if (click.holder.switchView.isCheck() && seekBar.progress == 0) {
            seekBar.progress = 1
        }
        // This floors at 1 even when the switch is off, so progress 2 becomes 1.
        seekBar.progress = seekBar.progress - 3
        if (seekBar.progress <= 0) {
            seekBar.progress = 1
        }
        (click.item as SceneDevice.SceneDeviceDetail).sceneState[1] = seekBar.progress.toByte()
    }

    override fun onDialogDismiss(dialog: Dialog) {
        super.onDialogDismiss(dialog)
        val scene = click.adapter.fragment.sceneActivity
        scene.refreshAdapterAt(click.adapter, click.holder.adapterPosition)
    }

    override fun onColorCircleChanged(view: ColorCircleView, color: Int, hsv: IntArray, picker: ColorPickerView) {
        super.onColorCircleChanged(view, color, hsv, picker)
        view.setCircleColor(color)
        // Each inner array is a 2-byte value already low byte first, stored as it comes (the row
        // reads x from bytes 3 and 2, y from bytes 5 and 4).
        val xyByteArray = AreaDeviceListActivity.rgbToXyBytes(hsv)
        val sceneState = (click.item as SceneDevice.SceneDeviceDetail).sceneState
        sceneState[2] = xyByteArray[0][0]
        sceneState[3] = xyByteArray[0][1]
        sceneState[4] = xyByteArray[1][0]
        sceneState[5] = xyByteArray[1][1]
    }

}
