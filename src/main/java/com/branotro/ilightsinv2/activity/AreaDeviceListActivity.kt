package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.dialog.NeverShowTipsBase
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.view.ColorCircleView
import com.branotro.ilightsinv2.view.ColorPickerView

class AreaDeviceListActivity : BaseActivity() {

    inner class DeviceAdapter : ItemAdapter<Device>(this@AreaDeviceListActivity, 0) {

        inner class DeviceClickListener(
            private val holder: DeviceViewHolder,
            private val device: Device,
            private val tempIndex: Int
        ) {

          /**
           * Tips dialog shown before the light control panel; closing it saves the tip preference
           * and then opens the panel with this device's callbacks.
           */
          inner class DeviceSaveAction : NeverShowTipsBase() {
              override fun handleClose() {
                  super.handleClose()
                  // The counter is bumped and the checkbox state saved before the panel opens, so
                  // both are recorded even if the panel is dismissed at once.
                  prefHelper.count++
                  prefHelper.setFlag(neverShowTipsCheckBox.isChecked)
                  showColorAdjustDialogOptions(
                      device.getDisplayName(this@AreaDeviceListActivity),
                      true, true, true, DeviceSliderCallbacks()
                  )
              }

              /**
               * Slider and colour callbacks for one device. Every send goes to the gateway at the
               * device's gatewayDatabaseIndex, and each committed value is copied into the device
               * fields.
               */
              inner class DeviceSliderCallbacks : LightControlPanel() {
                  /**
                   * Minimum gap between sends while a slider or the colour circle is being
                   * dragged. Drag events that come sooner are dropped, not queued.
                   */
                  private val minDelta: Int = commandDelayMs
                  /**
                   * Snapshot taken when the panel is built. Later changes to device.brightness do
                   * not update what getBrightness returns.
                   */
                  private var brightness: Byte = device.brightness
                  /**
                   * Copied into a new array, so later writes to device.colorTemperature do not
                   * change the value the panel was opened with.
                   */
                  private var colorTempBytes2 = byteArrayOf(device.colorTemperature[0], device.colorTemperature[1])
                  private var xAxis: Int = ByteUtils.intToBytesLittleEndian(device.xAxisValue)
                  private var yAxis: Int = ByteUtils.intToBytesLittleEndian(device.yAxisValue)
                  /**
                   * Looked up once, so the device must already have a valid gateway index when the
                   * panel opens.
                   */
                  private val gatewayDevice: GatewayConnection = gateways[device.gatewayDatabaseIndex]

                  override fun getBrightness(): Byte {
                      return brightness
                  }

                  /**
                   * Always sends and resets the throttle clock. The final value is never dropped,
                   * even if a drag send just went out.
                   */
                  override fun onSeekCommitEnd(seekBar: SeekBar) {
                      super.onSeekCommitEnd(seekBar)
                      // Steps brightness up by 3 and caps it at 254. For example, 253 becomes 256
                      // and is then capped to 254.
                      seekBar.progress = seekBar.progress + 3
                      if (seekBar.progress > 254) seekBar.progress = 254
                      timestamp = currentTime

                      sendCommand(
                          gatewayDevice,
                          device, seekBar.progress.toByte(),
                          zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                      // toByte keeps the low 8 bits, so 200 is stored as the same bit pattern the
                      // gateway receives (-56 as a signed Kotlin Byte).
                      device.brightness = seekBar.progress.toByte()
                      syncGateways(holder.itemPosition)
                  }

                  override fun getColorX() : Int{
                    return xAxis
                  }

                  override fun getColorY() : Int{
                      return yAxis
                  }

                  override fun getColorTempBytes() : ByteArray{
                      return colorTempBytes2
                  }

                  /**
                   * tempIndex selects one of seven presets. Any value outside 0..6 applies no
                   * preset but still updates the label text.
                   */
                  override fun onUpdate() {
                      super.onUpdate()
                      when (tempIndex) {
                          0 -> applyPresetA()
                          1 -> applyPresetB()
                          2 -> applyPresetC()
                          3 -> applyPresetD()
                          4 -> applyPresetE()
                          5 -> applyPresetF()
                          6 -> applyPresetG()
                      }
                      updateColorTempText(tempIndex)
                  }

                  /**
                   * Live drag handler. Sends only when more than minDelta has passed since the
                   * last send, and never writes device.brightness; the start and end handlers do
                   * that.
                   */
                  override fun onSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                      super.onSeekProgressSet(seekBar, progress, fromUser)
                      var progress = progress
                      // Zero brightness is sent as 1, so dragging to the left end dims the light
                      // rather than sending 0.
                      if (progress == 0) progress = 1
                      if (currentTime - timestamp > minDelta) {
                          timestamp = currentTime
                          sendCommand(
                              gatewayDevice, device,
                              progress.toByte(), zeroBytes, 0, 1, 0
                          )
                          updateLastSendTime()
                      }
                  }

                  /**
                   * Sends the current slider value at once and records it, so the device state
                   * matches from the first touch.
                   */
                  override fun onSeekCommitStart(seekBar: SeekBar) {
                      super.onSeekCommitStart(seekBar)
                      val progress = if (seekBar.progress == 0) 1 else seekBar.progress
                      timestamp = currentTime

                      sendCommand(
                          gatewayDevice, device, progress.toByte(),
                          zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                      device.brightness = progress.toByte()
                      syncGateways(holder.itemPosition)
                  }

                  /**
                   * Final colour temperature send, unthrottled. The expression reduces to 370 -
                   * (progress/max*217).toInt(). With max 100 and progress 50, 108.5 truncates to
                   * 108, giving 262. Progress 0 gives 370 and progress max gives 153.
                   */
                  override fun onColorSeekEnd(seekBar: SeekBar) {
                      super.onColorSeekEnd(seekBar)
                      val progress = seekBar.progress
                      timestamp = currentTime
                      // Slider runs opposite to the colour temperature range 153..370
                      val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                      val bytes = ByteUtils.shortToBytes(value)

                      sendCommand(
                          gatewayDevice, device, ByteUtils.intToBytesBigEndian(bytes),
                          zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                      // Storing a colour temperature clears the stored x/y colour, so only one
                      // colour mode is recorded at a time.
                      device.colorTemperature = ByteUtils.shortToBytes(value)
                      device.xColor[0] = 0
                      device.xColor[1] = 0
                      device.yColor[0] = 0
                      device.yColor[1] = 0
                      syncGateways(holder.itemPosition)
                  }

                  /**
                   * Steps brightness down by 3 with a floor of 1. For example, 2 becomes -1, which
                   * SeekBar clamps to 0, and the next line then raises it to 1.
                   */
                  override fun onSeekStart(seekBar: SeekBar) {
                      super.onSeekStart(seekBar)
                      seekBar.progress = seekBar.progress - 3
                      if (seekBar.progress <= 0) seekBar.progress = 1
                      timestamp = currentTime
                      sendCommand(
                          gatewayDevice, device,
                          seekBar.progress.toByte(), zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                      device.brightness = seekBar.progress.toByte()
                      syncGateways(holder.itemPosition)
                  }

                  /**
                   * Throttled live colour temperature send using the same 153..370 mapping as
                   * onColorSeekEnd. Device fields are left for the end handler.
                   */
                  override fun onColorSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                      super.onColorSeekProgressSet(seekBar, progress, fromUser)
                      if (currentTime - timestamp > minDelta) {
                          timestamp = currentTime
                          // Slider runs opposite to the colour temperature range 153..370
                          val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                          sendCommand(
                              gatewayDevice, device, ByteUtils.intToBytesBigEndian(ByteUtils.shortToBytes(value)),
                              zeroBytes, 0, 1, 0
                          )
                          updateLastSendTime()
                      }
                  }

                  /**
                   * Updates only the label, and sends nothing. 217/max*progress is subtracted from
                   * 217 before truncating, so the result can differ by 1 from the send formula.
                   * With max 100 and progress 50, this gives 108 + 153 = 261, while the send gives
                   * 262.
                   */
                  override fun onSeekProgress(seekBar: SeekBar, progress: Int) {
                      super.onSeekProgress(seekBar, progress)
                      val value = (217.0f - 217.0f / seekBar.max * progress).toInt()
                      colorTempText.text = ByteUtils.toColorTemp(value + 153, tempIndex)
                  }

                  /**
                   * Syncs the gateways first, then clears the area entry using the group index or
                   * the light index, depending on whether the device is a group. Finally redraws
                   * the row from the updated data.
                   */
                  override fun onDialogDismiss(dialog: Dialog) {
                      super.onDialogDismiss(dialog)
                      syncGateways(holder.itemPosition)
                      if (device.isGroup) {
                          database.deleteAreaInfo(device.databaseIndex, getGroupIndexOfDevice(device))
                      }
                      else {
                          database.deleteAreaInfo(device.databaseIndex, getLightIndexOfDevice(device))
                      }
                      refreshItem(holder.itemPosition)
                  }

                  /**
                   * The circle colour and picker position are updated on every event. The x/y
                   * command and colour fields are written only when the throttle allows.
                   */
                  override fun onColorCircleChanged(colorCircleView: ColorCircleView, color: Int, rgbBytes: IntArray, colorPickerView: ColorPickerView) {
                      super.onColorCircleChanged(
                          colorCircleView,
                          color,
                          rgbBytes,
                          colorPickerView
                      )
                      colorCircleView.setCircleColor(color)
                      val x = colorPickerView.selectedPoint.x
                      val y = colorPickerView.selectedPoint.y
                      val xyBytes = rgbToXyBytes(rgbBytes)
                      // Throttled, so the last colour picked during a fast drag may never be sent
                      // or stored in xColor/yColor.
                      if (currentTime - timestamp > minDelta) {
                          timestamp = currentTime
                          sendCommand(
                              gatewayDevice, device, device.brightness,
                              xyBytes[0], xyBytes[1]
                          )
                          updateLastSendTime()
                          // Colour temperature 0 marks the device as being in x/y colour mode, the
                          // reverse of the clearing done in onColorSeekEnd.
                          device.colorTemperature = ByteUtils.shortToBytes(0)
                          device.xColor[0] = xyBytes[0][0]
                          device.xColor[1] = xyBytes[0][1]
                          device.yColor[0] = xyBytes[1][0]
                          device.yColor[1] = xyBytes[1][1]
                      }
                      // The picker point is saved even when the send was throttled, so reopening
                      // restores the picker position though the light may show an earlier colour.
                      device.xAxisValue = ByteUtils.shortToBytes(x)
                      device.yAxisValue = ByteUtils.shortToBytes(y)
                  }
              }

          }

          /**
           * Same callbacks as DeviceSliderCallbacks, used without the tips dialog. Any change to
           * one should be matched in the other.
           */
          inner class DeviceControlCallbacks : LightControlPanel() {
              private val minDelta: Int = commandDelayMs
              private var brightness: Byte = device.brightness
              private var colorTempBytes2 = byteArrayOf(device.colorTemperature[0], device.colorTemperature[1])
              private var xAxis: Int = ByteUtils.intToBytesLittleEndian(device.xAxisValue)
              private var yAxis: Int = ByteUtils.intToBytesLittleEndian(device.yAxisValue)
              private val gatewayDevice: GatewayConnection = gateways[device.gatewayDatabaseIndex]

              override fun getBrightness(): Byte {
                  return brightness
              }

              /**
               * Always sends, clearing the throttle. Brightness goes up by 3 and is capped at 254,
               * so 253 becomes 254.
               */
              override fun onSeekCommitEnd(seekBar: SeekBar) {
                  super.onSeekCommitEnd(seekBar)
                  seekBar.progress = seekBar.progress + 3
                  if (seekBar.progress > 254) seekBar.progress = 254
                  timestamp = currentTime

                  sendCommand(
                      gatewayDevice,
                      device, seekBar.progress.toByte(),
                      zeroBytes, 0, 1, 0
                  )
                  updateLastSendTime()
                  device.brightness = seekBar.progress.toByte()
                  syncGateways(holder.itemPosition)
              }

              override fun getColorX() : Int{
                  return xAxis
              }

              override fun getColorY() : Int{
                  return yAxis
              }

              override fun getColorTempBytes() : ByteArray{
                  return colorTempBytes2
              }

              override fun onUpdate() {
                  super.onUpdate()
                  when (tempIndex) {
                      0 -> applyPresetA()
                      1 -> applyPresetB()
                      2 -> applyPresetC()
                      3 -> applyPresetD()
                      4 -> applyPresetE()
                      5 -> applyPresetF()
                      6 -> applyPresetG()
                  }
                  updateColorTempText(tempIndex)
              }

              /**
               * Sends only after minDelta has passed, and zero is sent as 1. device.brightness is
               * not updated here.
               */
              override fun onSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                  super.onSeekProgressSet(seekBar, progress, fromUser)
                  var progress = progress
                  if (progress == 0) progress = 1
                  if (currentTime - timestamp > minDelta) {
                      timestamp = currentTime
                      sendCommand(
                          gatewayDevice, device,
                          progress.toByte(), zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                  }
              }

              override fun onSeekCommitStart(seekBar: SeekBar) {
                  super.onSeekCommitStart(seekBar)
                  val progress = if (seekBar.progress == 0) 1 else seekBar.progress
                  timestamp = currentTime

                  sendCommand(
                      gatewayDevice, device, progress.toByte(),
                      zeroBytes, 0, 1, 0
                  )
                  updateLastSendTime()
                  device.brightness = progress.toByte()
                  syncGateways(holder.itemPosition)
              }

              /**
               * 370 - (progress/max*217).toInt(). With max 100 and progress 50 this gives 262, and
               * progress max gives 153. Also clears the stored x/y colour.
               */
              override fun onColorSeekEnd(seekBar: SeekBar) {
                  super.onColorSeekEnd(seekBar)
                  val progress = seekBar.progress
                  timestamp = currentTime
                  // Slider runs opposite to the colour temperature range 153..370
                  val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                  val bytes = ByteUtils.shortToBytes(value)

                  sendCommand(
                      gatewayDevice, device, ByteUtils.intToBytesBigEndian(bytes),
                      zeroBytes, 0, 1, 0
                  )
                  updateLastSendTime()
                  device.colorTemperature = ByteUtils.shortToBytes(value)
                  device.xColor[0] = 0
                  device.xColor[1] = 0
                  device.yColor[0] = 0
                  device.yColor[1] = 0
                  syncGateways(holder.itemPosition)
              }

              /**
               * Goes down by 3 with a floor of 1, then sends and stores the result unthrottled.
               */
              override fun onSeekStart(seekBar: SeekBar) {
                  super.onSeekStart(seekBar)
                  seekBar.progress = seekBar.progress - 3
                  if (seekBar.progress <= 0) seekBar.progress = 1
                  timestamp = currentTime
                  sendCommand(
                      gatewayDevice, device,
                      seekBar.progress.toByte(), zeroBytes, 0, 1, 0
                  )
                  updateLastSendTime()
                  device.brightness = seekBar.progress.toByte()
                  syncGateways(holder.itemPosition)
              }

              /**
               * Throttled live colour temperature send. Device fields are not updated until
               * onColorSeekEnd.
               */
              override fun onColorSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                  super.onColorSeekProgressSet(seekBar, progress, fromUser)
                  if (currentTime - timestamp > minDelta) {
                      timestamp = currentTime
                      // Slider runs opposite to the colour temperature range 153..370
                      val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                      sendCommand(
                          gatewayDevice, device, ByteUtils.intToBytesBigEndian(ByteUtils.shortToBytes(value)),
                          zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                  }
              }

              /**
               * Label only. Float subtraction before truncating can show 1 less than the value
               * sent, for example 261 against 262 at 50/100.
               */
              override fun onSeekProgress(seekBar: SeekBar, progress: Int) {
                  super.onSeekProgress(seekBar, progress)
                  val value = (217.0f - 217.0f / seekBar.max * progress).toInt()
                  colorTempText.text = ByteUtils.toColorTemp(value + 153, tempIndex)
              }

              /**
               * Order matters: sync, then clear area info by group or light index, then redraw the
               * row.
               */
              override fun onDialogDismiss(dialog: Dialog) {
                  super.onDialogDismiss(dialog)
                  syncGateways(holder.itemPosition)
                  if (device.isGroup) {
                      database.deleteAreaInfo(device.databaseIndex, getGroupIndexOfDevice(device))
                  }
                  else {
                      database.deleteAreaInfo(device.databaseIndex, getLightIndexOfDevice(device))
                  }
                  refreshItem(holder.itemPosition)
              }

              override fun onColorCircleChanged(colorCircleView: ColorCircleView, color: Int, rgbBytes: IntArray, colorPickerView: ColorPickerView) {
                  super.onColorCircleChanged(
                      colorCircleView,
                      color,
                      rgbBytes,
                      colorPickerView
                  )
                  colorCircleView.setCircleColor(color)
                  val x = colorPickerView.selectedPoint.x
                  val y = colorPickerView.selectedPoint.y
                  val xyBytes = rgbToXyBytes(rgbBytes)
                  // Throttled. If skipped, neither the command nor xColor/yColor change, but the
                  // axis values below are still saved.
                  if (currentTime - timestamp > minDelta) {
                      timestamp = currentTime
                      sendCommand(
                          gatewayDevice, device, device.brightness,
                          xyBytes[0], xyBytes[1]
                      )
                      updateLastSendTime()
                      device.colorTemperature = ByteUtils.shortToBytes(0)
                      device.xColor[0] = xyBytes[0][0]
                      device.xColor[1] = xyBytes[0][1]
                      device.yColor[0] = xyBytes[1][0]
                      device.yColor[1] = xyBytes[1][1]
                  }
                  device.xAxisValue = ByteUtils.shortToBytes(x)
                  device.yAxisValue = ByteUtils.shortToBytes(y)
              }
          }

        }
    }
}
