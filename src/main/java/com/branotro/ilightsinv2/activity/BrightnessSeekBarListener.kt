/*
 * Brightness and colour-temperature panel for one scene device row, opened by
 * BrightnessClickListener, which supplies the item, the preset and the row holder. Each seek
 * callback edits the item's sceneState array in place: byte 1 holds brightness and bytes 2 and 3
 * the colour temperature. Dismissing the dialog refreshes the row so it shows the new values.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.util.ByteUtils

class BrightnessSeekBarListener(private val click: BrightnessClickListener) : LightControlPanel() {
    private val level: Byte
    private val levelBytes: ByteArray

    override fun getDefaultBrightness(): Byte = level

    /**
     * These values are copied once, at construction; later edits made by this panel do not update
     * level or levelBytes.
     */
    init {
        val sceneState = (click.item as SceneDevice.SceneDeviceDetail).sceneState
        level = sceneState[1]
        levelBytes = byteArrayOf(sceneState[3], sceneState[2])
    }

    override fun onSeekStop(seekbar: SeekBar) {
        super.onSeekStop(seekbar)
        // While the row's switch is on, brightness is never left at 0.
        if (click.holder.switchView.isCheck() && seekbar.progress == 0) {
            seekbar.progress = 1
        }
        // Example: progress 253 plus 3 is 256, which is clamped to 254; byte 1 then holds 254 as
        // the signed byte -2.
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
        val comp = if (seekBar.progress > 254) 254 else seekBar.progress
        (click.item as SceneDevice.SceneDeviceDetail).sceneState[1] = comp.toByte()
    }

    override fun getColorTempBytes(): ByteArray {
        return levelBytes
    }

    override fun onUpdate() {
        super.onUpdate()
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
        // Progress 0 gives 217 and progress max gives 0, so temp + 153 runs from 370 down to 153
        // whatever the bar's max is.
        val temp = (217f - 217f / seekbar.max * progress).toInt()
        colortemperature_tv.text = ByteUtils.toColorTemp(temp + 153, click.preset)
    }

    override fun onColorSeekEnd(seekbar: SeekBar) {
        val temp = (217f - 217f / seekbar.max * seekbar.progress.toFloat()).toInt()
        val tempBytes = ByteUtils.shortToBytes(temp + 153)
        val sceneState = (click.item as SceneDevice.SceneDeviceDetail).sceneState
        // The two bytes are stored swapped, so reading bytes 3 then 2 in init gives them back in
        // shortToBytes order.
        sceneState[2] = tempBytes[1]
        sceneState[3] = tempBytes[0]
    }

    override fun onSeekStart(seekBar: SeekBar) {
        super.onSeekStart(seekBar)
        if (click.holder.switchView.isCheck() && seekBar.progress == 0) {
            seekBar.progress = 1
        }
        // This floors at 1 even when the switch is off; for example, progress 2 becomes -1 and
        // then 1.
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

}
