/*
 * Lists every device in the areas of one name across all gateways, lets the user switch each
 * device and open its light panel, and keeps the rows in step with what the gateways report.
 * onCreate fills the adapter and the gateways map, then calls readState for each device. EventBus
 * subscribers run on the main thread and apply reports through update, which changes the shared
 * Device objects and redraws the rows that match. Each set of panel callbacks sends level,
 * colour-temperature or colour commands, throttling drags by commandDelayMs and always sending on
 * a release or a step. It then writes the device back through saveDeviceAt, while TipPrefs counts
 * the tips shown before a panel.
 */
package com.branotro.ilightsinv2.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import android.view.View
import android.widget.SeekBar
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.BaseMicrowaveSensorParamsDialog
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.dialog.LightSensorDialog
import com.branotro.ilightsinv2.dialog.LightSensorParamsDialog
import com.branotro.ilightsinv2.dialog.NeverShowTipsBase
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.message.DeviceHeader
import com.branotro.ilightsinv2.message.IndexedConfigMessage
import com.branotro.ilightsinv2.packet2.EndpointPacket
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.PreferenceStore
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.branotro.ilightsinv2.view.ColorCircleView
import com.branotro.ilightsinv2.view.ColorPickerView

class AreaDeviceListActivity : BaseActivity() {

    /**
     * Minimum gap in milliseconds between sends while a slider or the colour circle is dragged.
     */
    val commandDelayMs: Int = 300
    /** Transition time sent with every level and colour: none. */
    val zeroBytes = ByteArray(2)
    /** Connections of the listed devices' gateways, by gateway database index. */
    val gateways = HashMap<Int, GatewayConnection>()
    /**
     * Built on first use, once the activity has a context. It wraps the default preference store,
     * where TipPrefs keeps the tip count and the never-show flag.
     */
    val prefHelper by lazy { TipPrefs(PreferenceStore.getInstance(this).defaultPrefs) }
    /**
     * Wall-clock time in milliseconds of the latest command. Only updateLastSendTime sets it, and
     * it stays 0 until the first send.
     */
    var lastSendTime = 0L
    /**
     * Assigned in onCreate before any row binds or any state is read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: DeviceAdapter
    /** Colour-temperature label range of the panels (0..6), as the gateway's setting. */
    private val presetIndex = 0

    /**
     * The layout must hold the toolbar title and the recycler ids that onCreate looks up.
     */
    override fun getLayoutResId(): Int = R.layout.base_recycler_toolbar_activity

    /**
     * Lists the devices of every gateway's area of this name ("Area" extra), then reads their state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws when the Area extra is missing or is not an AreaInfo, so every caller
        // must put one under that key.
        val area = intent.getSerializableExtra("Area") as AreaInfo
        findViewById<TextView>(R.id.includeToolbarTitle).text = area.getDisplayName(this)
        adapter = DeviceAdapter()
        // Each gateway can have its own area with this name; getAreasByName gathers them all, so
        // devices from several gateways share one list.
        for (gatewayArea in manager2.getAreasByName(area.areaName)) {
            for (record in database.getAreaDevices(gatewayArea)) {
                // An area record whose device is no longer in the database is skipped and not
                // listed.
                val device = database.getDeviceByIndex(record.deviceDatabaseIndex) ?: continue
                // Only gateways that manager2 knows are mapped. A device whose gateway is missing
                // is still listed, but gateways[...] is null for it, and its switch and panels
                // pass that null on.
                manager2.getGatewayByIndex(device.gatewayDatabaseIndex)?.let { gateways[device.gatewayDatabaseIndex] = it }
                adapter.items.add(device)
            }
        }
        val list = findViewById<RecyclerView>(R.id.baseRecyclerToolbarRecyclerView)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.itemAnimator = null   // a report rebinds its row's holder, which an open panel saves through on close
        // Runs after the adapter is attached. Each device gets its gateway connection, or null
        // when none was found.
        for (device in adapter.items) adapter.readState(gateways[device.gatewayDatabaseIndex], device)
    }

    /** A device's light-sensor settings (a long press on a light with a colour-temperature light sensor, type 40002). */
    fun showLightSensor(settings: LightSensorDialog) {
        // All three show methods follow one pattern: inflate the settings layout, wrap it in an
        // AlertDialog, hand the view and the dialog to the settings object before showing, then
        // show it.
        val view = inflateLayout(R.layout.dialog_light_sensor)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        settings.initView(view, dialog)
        dialog.show()
    }

    /** A device's plain light-sensor settings (a long press on a light with a light sensor that is not colour-temperature). */
    fun showLightSensorParams(settings: LightSensorParamsDialog) {
        val view = inflateLayout(R.layout.dialog_light_sensor_params)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        settings.bindViews(view, dialog)
        dialog.show()
    }

    /** A device's microwave-sensor settings (a long press on a microwave 2-in-1 light: the types with auto mode). */
    fun showMicrowaveSensor(settings: BaseMicrowaveSensorParamsDialog) {
        val view = inflateLayout(R.layout.dialog_microwave_sensor)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        settings.bindViews(view, dialog)
        dialog.show()
    }

    /**
     * Called right after each command this file sends, so lastSendTime always holds the time of
     * the latest send.
     */
    fun updateLastSendTime() {
        lastSendTime = System.currentTimeMillis()
    }

    /**
     * Looks up the group index in the database by the device's own index and its gateway's index;
     * the panels' dismiss handlers use it.
     */
    fun getGroupIndexOfDevice(device: Device): Int = database.getGroupIndexOfDevice(device.databaseIndex, device.gatewayDatabaseIndex)

    /** Redraws the row and keeps its on/off and level in the device's parameters. */
    fun saveDeviceAt(position: Int) {
        // A holder's adapterPosition is RecyclerView.NO_POSITION (-1) once its row is gone, so a
        // callback from a panel still open over a removed row does nothing here.
        if (position < 0 || position >= adapter.items.size) return
        val device = adapter.items[position]
        // copyOf(23) pads a shorter array with zeros or cuts a longer one, so slots 0 and 1 always
        // exist. For example, a 5-byte array becomes 23 bytes with the last 18 set to zero. The
        // copy leaves device.deviceParams untouched.
        val params = device.deviceParams.copyOf(23)
        params[0] = device.isActive
        params[1] = device.brightness
        database.setDeviceParams(device.databaseIndex, params)
        // The redraw comes after the database write, so the rebound row shows the saved state.
        adapter.refreshItem(position)
    }

    /** Applies a reported state to the listed device with this address on this gateway. */
    private fun update(address: ByteArray, gatewayIndex: Int, updater: (Device) -> Unit) {
        // Every matching row is updated, not just the first. A row matches only when both the
        // gateway index and the address match byte by byte; contentEquals is needed because == on
        // arrays compares identity.
        for ((i, device) in adapter.items.withIndex()) {
            if (device.gatewayDatabaseIndex == gatewayIndex && device.deviceAddress.contentEquals(address)) {
                updater(device)
                adapter.refreshItem(i)
            }
        }
    }

    /** On/off (type 0) or a channel (1, 2) the gateway reports. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceHeader(event: DeviceHeader) = update(event.deviceAddress, event.index) {
        // Type-14 devices keep on/off per channel in onoffState; OnoffStateUpdater changes only
        // them and does nothing for other types.
        OnoffStateUpdater(event).invoke(it)
        // Other devices take on/off only from a type-0 report, so a channel report of type 1 or 2
        // leaves their switch alone. A type-14 device is excluded because its isActive was just
        // derived from all its channels.
        if (it.deviceType != 14 && event.type.toInt() == 0) it.isActive = event.flags
    }

    /**
     * A device's reported state: level, colour temperature and x/y after address, end point and
     * on/off; a channel light's levels are the channel bytes 11..13.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceState(event: IndexedConfigMessage) = update(event.packet.deviceAddress, event.index) {
        val p = event.packet.params
        // Devices with a microwave distance store only the packet's state; the level and colour
        // bytes are ignored for them.
        if (it.isSupportMicrowaveDistance) MicrowaveDistanceUpdater(event.packet).invoke(it)
        else if (p.size >= 11) {
            // A two-way or three-way light needs the bytes up to index 13. With 11 to 13 bytes it
            // falls back to p[4] for a single level. For example, a 14-byte report for a two-way
            // light sets brightness, brightness2 and brightness3 from p[11], p[12] and p[13], and
            // p[4] is not read.
            if (p.size >= 14 && (it.isTwoWayLight || it.isThreeWayLight)) {
                it.brightness = p[11]
                it.brightness2 = p[12]
                it.brightness3 = p[13]
            } else it.brightness = p[4]
            // The end of copyOfRange is exclusive, so indices 5..6 hold the temperature, 7..8 hold
            // x and 9..10 hold y. Each becomes a new 2-byte array.
            it.colorTemperature = p.copyOfRange(5, 7)
            it.xColor = p.copyOfRange(7, 9)
            it.yColor = p.copyOfRange(9, 11)
        }
    }

    // In the companion, so the scene screen's colour panel (ColorSeekBarListener) uses it too.
    companion object {
    /** the panel's RGB (0..255 each) as CIE x and y, each 0..65279 low byte first. */
    fun rgbToXyBytes(rgb: IntArray): Array<ByteArray> {
        // Each channel is scaled to 0..1 and linearised with the sRGB transfer curve: linear below
        // 0.04045, a 2.4 power above. The three lines below then mix the channels with the
        // standard sRGB-to-XYZ matrix.
        val c = rgb.map { v -> (v / 255.0).let { if (it > 0.04045) Math.pow((it + 0.055) / 1.055, 2.4) else it / 12.92 } }
        val x = c[0] * 0.4124 + c[1] * 0.3576 + c[2] * 0.1805
        val y = c[0] * 0.2126 + c[1] * 0.7152 + c[2] * 0.0722
        val z = c[0] * 0.0193 + c[1] * 0.1192 + c[2] * 0.9505
        // Black gives x+y+z = 0; dividing by 1 instead keeps both results 0 rather than NaN. White
        // gives c = 1,1,1, so x = 0.9505, y = 1.0, z = 1.089 and the sum is 3.0395. The results
        // are then 0.31272 × 65279 and 0.32900 × 65279, which truncate to 20413 and 21476.
        val sum = if (x + y + z == 0.0) 1.0 else x + y + z
        return arrayOf(ByteUtils.reverseBytes2(ByteUtils.shortToBytes((x / sum * 65279).toInt())),
            ByteUtils.reverseBytes2(ByteUtils.shortToBytes((y / sum * 65279).toInt())))
    }
    }

    /** The tips shown before a light panel: how often they were shown and whether to skip them. */
    class TipPrefs(private val prefs: SharedPreferences) {
        /**
         * Each setter writes with apply(), which saves asynchronously, though a read straight
         * after already sees the new value in memory.
         */
        fun getTipCount(): Int = prefs.getInt("lightsTipCount", 0)
        fun setTipCount(count: Int) = prefs.edit().putInt("lightsTipCount", count).apply()
        fun isTipConfirmed(): Boolean = prefs.getBoolean("lightsNeverShowTips", false)
        fun setNeverShowTips(never: Boolean) = prefs.edit().putBoolean("lightsNeverShowTips", never).apply()
    }

    /** A row of the list: the device holder's views. */
    class DeviceViewHolder(parent: ViewGroup) : DeviceHolder(parent.context, parent)

    /**
     * The rows are the Device objects in items. Reports and panels change those same objects, so a
     * refresh shows either kind of change.
     */
    inner class DeviceAdapter : ItemAdapter<Device>(this@AreaDeviceListActivity, 0) {
        /**
         * Every row uses the same holder type; viewType is ignored.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DeviceViewHolder(parent)

        /**
         * A row: icon, name, level, on/off switch (shown here; the shared row layout hides it); its
         * tap opens the device's panel: switches the channel dialog, curtains (type 17) the three-button dialog, colour lights (10) the colour panel,
         * colour-temperature lights (2) the temperature panel, other lights the brightness panel.
         * A group's arrow lists its members; a long press on a light with a light or microwave sensor opens its settings.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val device = items[position]
            holder.iconView.setImageResource(device.displayImageID)
            holder.titleView.text = device.getDisplayName(this@AreaDeviceListActivity)
            holder.valueText.text = ByteUtils.toPercentString(device.brightness)
            holder.switchView.visibility = View.VISIBLE
            // The old listener is removed before setCheck, so rebinding a recycled holder does not
            // send a state back to a gateway. The new listener is attached only after the check is
            // set.
            holder.switchView.setOnCheckChangeListener(null)
            // isActive is a Byte, and any nonzero value shows as on.
            holder.switchView.setCheck(device.isActive.toInt() != 0)
            holder.switchView.setOnCheckChangeListener { checked, fromUser ->
                if (fromUser) {
                    // The state is stored as 1 or 0, the same Byte form that onDeviceHeader writes
                    // from the report's flags.
                    device.isActive = (if (checked) 1 else 0).toByte()
                    // The connection is null when onCreate found no gateway for this device.
                    sendCommand(gateways[device.gatewayDatabaseIndex], device, checked)
                    updateLastSendTime()
                }
            }
            // Only groups show the arrow. The listener is set on every row, but a hidden view gets
            // no taps.
            holder.arrowView.visibility = if (device.isGroup) View.VISIBLE else View.GONE
            holder.arrowView.setOnClickListener {
                // The group screen receives the Device, its display name and the number of members
                // the database lists for this group on its gateway.
                startActivity(Intent(this@AreaDeviceListActivity, AreaDeviceListDevInGroupActivity::class.java)
                    .putExtra("AreaDeviceListDevInGroup", device)
                    .putExtra("AreaDeviceListDevInGroupName", device.getDisplayName(this@AreaDeviceListActivity))
                    .putExtra("AreaDeviceListDevInGroupSize", database.getDevicesInGroupsOfGateway(device.databaseIndex, device.gatewayDatabaseIndex).size))
            }
            // The order matters: a type-40002 light with a CT sensor gets the CT settings before
            // the plain-sensor branch can match. A device with neither sensor yields null, which
            // clears any long-press listener left on a recycled holder. Returning true consumes
            // the long press, so no click follows.
            holder.clickLayout.setOnLongClickListener(when {
                device.deviceType == 40002 && device.isLightSensor_CT -> View.OnLongClickListener { showLightSensor(LightSensorSettings(this@AreaDeviceListActivity, device)); true }
                device.deviceType == 40002 -> View.OnLongClickListener { showLightSensorParams(LightSensorParamsSettings(this@AreaDeviceListActivity, device)); true }
                device.isSupportAuto -> View.OnLongClickListener { showMicrowaveSensor(MicrowaveSensorSettings(this@AreaDeviceListActivity, device)); true }
                else -> null
            })
            // Switch types are tested first, so a switch is never routed by its deviceType. The
            // package-level DeviceClickListener is named in full because the inner
            // DeviceClickListener below has the same simple name and is not a
            // View.OnClickListener.
            holder.clickLayout.setOnClickListener(when {
                device.isOneSWitch || device.isTwoSWitch || device.isThreeSWitch -> DeviceSwitchClickListener(this, holder, device)
                device.deviceType == 17 -> DeviceNameClickListener(this, device, holder)
                device.deviceType == 10 -> com.branotro.ilightsinv2.activity.DeviceClickListener(this, holder, device, presetIndex)
                device.deviceType == 2 -> BrightnessTempClickListener(holder, device, presetIndex)
                else -> SettingClickListener(holder, device)
            })
        }

        /**
         * Holds the row, its device and the label range for a colour light's panel. It is not
         * itself a click listener; it only holds the close action for the tips dialog and the
         * panel callbacks.
         */
        inner class DeviceClickListener(
            private val holder: DeviceViewHolder,
            private val device: Device,
            private val tempIndex: Int
        ) {

          /**
           * Close action for the tips dialog: counts the showing, stores the never-show tick and
           * only then opens the colour panel for this device.
           */
          inner class DeviceSaveAction : NeverShowTipsBase() {
              override fun onClose() {
                  super.onClose()
                  // The count rises by one on each close. The click handlers compare it with 3
                  // when they show the tips again.
                  prefHelper.setTipCount(prefHelper.getTipCount() + 1)
                  prefHelper.setNeverShowTips(neverShowTipsCheckBox.isChecked)
                  showColorAdjustDialogOptions(
                      device.getDisplayName(this@AreaDeviceListActivity),
                      true, true, true, DeviceSliderCallbacks()
                  )
              }

              /**
               * Panel callbacks for a colour light: level slider, step buttons, colour-temperature
               * slider and colour circle. The fields are captured when the panel is built, so
               * getDefaultBrightness and the colour getters return the device as it was when the
               * panel opened.
               */
              inner class DeviceSliderCallbacks : LightControlPanel() {
                  private val minDelta: Int = commandDelayMs
                  private var brightness: Byte = device.brightness
                  /**
                   * A fresh two-byte copy, so later assignments to device.colorTemperature do not
                   * change what getColorTempBytes returns.
                   */
                  private var colorTempBytes2 = byteArrayOf(device.colorTemperature[0], device.colorTemperature[1])
                  /**
                   * The picker position last stored by onColorCircleChanged, read back so the
                   * picker reopens where it was left.
                   */
                  private var xAxis: Int = ByteUtils.bytesToShort(device.xAxisValue)
                  private var yAxis: Int = ByteUtils.bytesToShort(device.yAxisValue)
                  /**
                   * Looked up once; it is null when onCreate found no connection for the device's
                   * gateway.
                   */
                  private val gatewayDevice: GatewayConnection? = gateways[device.gatewayDatabaseIndex]

                  override fun getDefaultBrightness(): Byte {
                      return brightness
                  }

                  /**
                   * Always sends and resets the throttle clock. The final value is never dropped,
                   * even if a drag send just went out; 0 is sent as 1.
                   */
                  override fun onSeekCommitEnd(seekBar: SeekBar) {
                      super.onSeekCommitEnd(seekBar)
                      // Setting the slider itself to 1 moves the thumb off 0, so the shown value
                      // and the sent value agree.
                      if (seekBar.progress == 0) seekBar.progress = 1
                      // Restarting the throttle clock here holds back drag sends for the next
                      // commandDelayMs after this final value.
                      timestamp = currentTime

                      // progress.toByte() keeps the low eight bits, so a level above 127 goes out
                      // as a negative byte with the same bit pattern; for example, 200 is sent as
                      // -56.
                      sendCommand(
                          gatewayDevice,
                          device, seekBar.progress.toByte(),
                          zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                      device.brightness = seekBar.progress.toByte()
                      // Stores the level and redraws the row; a stale holder gives -1, and
                      // saveDeviceAt then does nothing.
                      saveDeviceAt(holder.adapterPosition)
                  }

                  override fun getColorPickerX() : Int{
                    return xAxis
                  }

                  override fun getColorPickerY() : Int{
                      return yAxis
                  }

                  override fun getColorTempBytes() : ByteArray{
                      return colorTempBytes2
                  }

                  /**
                   * Picks the preset from tempIndex (0..6), then labels the temperature slider
                   * with the same index. Any other index applies no preset but still sets the
                   * label.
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
                   * Drag updates are throttled: a send goes out only when more than minDelta (300
                   * ms) has passed since timestamp. After a send at 1000 ms, an event at 1200 is
                   * skipped and one at 1301 is sent. Skipped values are not stored; only the
                   * release and step handlers set device.brightness.
                   */
                  override fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                      super.onSeekProgressChanged(seekBar, progress, fromUser)
                      var progress = progress
                      // A level of 0 is sent as 1, as on every level path in these panels.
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
                   * Sends the slider's current level without the throttle and saves it, and
                   * restarts the throttle clock for the drag sends that follow.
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
                      saveDeviceAt(holder.adapterPosition)
                  }

                  /**
                   * The colour-temperature slider maps in reverse. With t = progress/max × 217,
                   * truncated, the value is 370 − t. Progress 0 gives 370 and progress equal to
                   * max gives 153. With max 100, progress 50 gives t = 108 and a value of 262.
                   */
                  override fun onColorSeekEnd(seekBar: SeekBar) {
                      super.onColorSeekEnd(seekBar)
                      val progress = seekBar.progress
                      timestamp = currentTime
                      // Slider runs opposite to the colour temperature range 153..370
                      val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                      val bytes = ByteUtils.shortToBytes(value)

                      // The value is sent with its two bytes swapped by reverseBytes2, while
                      // device.colorTemperature keeps the unswapped shortToBytes form.
                      sendCommand(
                          gatewayDevice, device, ByteUtils.reverseBytes2(bytes),
                          zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                      device.colorTemperature = ByteUtils.shortToBytes(value)
                      // Choosing a temperature zeroes the stored x and y, just as choosing a
                      // colour zeroes the stored temperature in onColorCircleChanged.
                      device.xColor[0] = 0
                      device.xColor[1] = 0
                      device.yColor[0] = 0
                      device.yColor[1] = 0
                      saveDeviceAt(holder.adapterPosition)
                  }

                  /**
                   * Steps the level down by 3, sending and saving at once without the throttle.
                   * For example, 10 becomes 7, and 2 ends as 1.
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
                      saveDeviceAt(holder.adapterPosition)
                  }

                  /**
                   * The colour-temperature drag uses the same throttle as the level drag and the
                   * same reversed mapping as onColorSeekEnd. Nothing is stored until the slider is
                   * released.
                   */
                  override fun onSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                      super.onSeekProgressSet(seekBar, progress, fromUser)
                      if (currentTime - timestamp > minDelta) {
                          timestamp = currentTime
                          // Slider runs opposite to the colour temperature range 153..370
                          val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                          sendCommand(
                              gatewayDevice, device, ByteUtils.reverseBytes2(ByteUtils.shortToBytes(value)),
                              zeroBytes, 0, 1, 0
                          )
                          updateLastSendTime()
                      }
                  }

                  /**
                   * Only the label changes here; nothing is sent. The offset is 217 − 217/max ×
                   * progress, truncated, plus 153. With max 100, progress 0 shows 370 and progress
                   * 100 shows 153.
                   */
                  override fun onSeekProgress(seekBar: SeekBar, progress: Int) {
                      super.onSeekProgress(seekBar, progress)
                      val value = (217.0f - 217.0f / seekBar.max * progress).toInt()
                      colortemperature_tv.text = ByteUtils.toColorTemp(value + 153, tempIndex)
                  }

                  override fun onDialogDismiss(dialog: Dialog) {
                      super.onDialogDismiss(dialog)
                      // Writes the final on/off state and level through saveDeviceAt, which also
                      // redraws the row. A row no longer in the list is skipped by its bounds
                      // check.
                      saveDeviceAt(holder.adapterPosition)
                      if (device.isGroup) {
                          database.deleteAreaInfo(device.databaseIndex, getGroupIndexOfDevice(device))
                      }
                      else {
                          database.deleteAreaInfo(device.databaseIndex, getGroupIndexOfDevice(device))
                      }
                      refreshItem(holder.adapterPosition)
                  }

                  /**
                   * The circle's colour changes on every event, but a command goes out only when
                   * the throttle allows. The picker point is stored on every event either way.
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
                      // Computed on every event, even when no send follows.
                      val xyBytes = rgbToXyBytes(rgbBytes)
                      if (currentTime - timestamp > minDelta) {
                          timestamp = currentTime
                          // A colour command carries the current level along with the x and y
                          // bytes, so choosing a colour keeps the brightness.
                          sendCommand(
                              gatewayDevice, device, device.brightness,
                              xyBytes[0], xyBytes[1]
                          )
                          updateLastSendTime()
                          // Only on a send is the temperature zeroed and the sent x and y kept, so
                          // the stored colour matches what the lamp last received. Skipped events
                          // leave both unchanged.
                          device.colorTemperature = ByteUtils.shortToBytes(0)
                          device.xColor[0] = xyBytes[0][0]
                          device.xColor[1] = xyBytes[0][1]
                          device.yColor[0] = xyBytes[1][0]
                          device.yColor[1] = xyBytes[1][1]
                      }
                      // Stored on every event and read back through getColorPickerX and
                      // getColorPickerY the next time a panel opens for this device.
                      device.xAxisValue = ByteUtils.shortToBytes(x)
                      device.yAxisValue = ByteUtils.shortToBytes(y)
                  }
              }

          }

          /**
           * The same callbacks as DeviceSliderCallbacks, member for member, but not reached
           * through DeviceSaveAction. Each handler keeps the throttle, the 0-as-1 rule and the
           * save steps described there.
           */
          inner class DeviceControlCallbacks : LightControlPanel() {
              private val minDelta: Int = commandDelayMs
              private var brightness: Byte = device.brightness
              private var colorTempBytes2 = byteArrayOf(device.colorTemperature[0], device.colorTemperature[1])
              private var xAxis: Int = ByteUtils.bytesToShort(device.xAxisValue)
              private var yAxis: Int = ByteUtils.bytesToShort(device.yAxisValue)
              /**
               * Looked up once when the panel is built; it is null when the gateway had no
               * connection.
               */
              private val gatewayDevice: GatewayConnection? = gateways[device.gatewayDatabaseIndex]

              override fun getDefaultBrightness(): Byte {
                  return brightness
              }

              /**
               * Always sends, clearing the throttle; 0 is sent as 1.
               */
              override fun onSeekCommitEnd(seekBar: SeekBar) {
                  super.onSeekCommitEnd(seekBar)
                  if (seekBar.progress == 0) seekBar.progress = 1
                  timestamp = currentTime

                  sendCommand(
                      gatewayDevice,
                      device, seekBar.progress.toByte(),
                      zeroBytes, 0, 1, 0
                  )
                  updateLastSendTime()
                  device.brightness = seekBar.progress.toByte()
                  saveDeviceAt(holder.adapterPosition)
              }

              override fun getColorPickerX() : Int{
                  return xAxis
              }

              override fun getColorPickerY() : Int{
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

              override fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                  super.onSeekProgressChanged(seekBar, progress, fromUser)
                  var progress = progress
                  if (progress == 0) progress = 1
                  // A send goes out only when more than minDelta ms have passed since timestamp;
                  // dropped values are not saved.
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
                  saveDeviceAt(holder.adapterPosition)
              }

              override fun onColorSeekEnd(seekBar: SeekBar) {
                  super.onColorSeekEnd(seekBar)
                  val progress = seekBar.progress
                  timestamp = currentTime
                  // Slider runs opposite to the colour temperature range 153..370
                  val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                  val bytes = ByteUtils.shortToBytes(value)

                  sendCommand(
                      gatewayDevice, device, ByteUtils.reverseBytes2(bytes),
                      zeroBytes, 0, 1, 0
                  )
                  updateLastSendTime()
                  device.colorTemperature = ByteUtils.shortToBytes(value)
                  device.xColor[0] = 0
                  device.xColor[1] = 0
                  device.yColor[0] = 0
                  device.yColor[1] = 0
                  saveDeviceAt(holder.adapterPosition)
              }

              override fun onSeekStart(seekBar: SeekBar) {
                  super.onSeekStart(seekBar)
                  // Steps down by 3, floored at 1, then sends and saves at once.
                  seekBar.progress = seekBar.progress - 3
                  if (seekBar.progress <= 0) seekBar.progress = 1
                  timestamp = currentTime
                  sendCommand(
                      gatewayDevice, device,
                      seekBar.progress.toByte(), zeroBytes, 0, 1, 0
                  )
                  updateLastSendTime()
                  device.brightness = seekBar.progress.toByte()
                  saveDeviceAt(holder.adapterPosition)
              }

              override fun onSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                  super.onSeekProgressSet(seekBar, progress, fromUser)
                  if (currentTime - timestamp > minDelta) {
                      timestamp = currentTime
                      // Slider runs opposite to the colour temperature range 153..370
                      val value = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                      sendCommand(
                          gatewayDevice, device, ByteUtils.reverseBytes2(ByteUtils.shortToBytes(value)),
                          zeroBytes, 0, 1, 0
                      )
                      updateLastSendTime()
                  }
              }

              override fun onSeekProgress(seekBar: SeekBar, progress: Int) {
                  super.onSeekProgress(seekBar, progress)
                  val value = (217.0f - 217.0f / seekBar.max * progress).toInt()
                  colortemperature_tv.text = ByteUtils.toColorTemp(value + 153, tempIndex)
              }

              override fun onDialogDismiss(dialog: Dialog) {
                  super.onDialogDismiss(dialog)
                  saveDeviceAt(holder.adapterPosition)
                  if (device.isGroup) {
                      database.deleteAreaInfo(device.databaseIndex, getGroupIndexOfDevice(device))
                  }
                  else {
                      database.deleteAreaInfo(device.databaseIndex, getGroupIndexOfDevice(device))
                  }
                  refreshItem(holder.adapterPosition)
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
                  // Stored on every event, so the next panel starts the picker here.
                  device.xAxisValue = ByteUtils.shortToBytes(x)
                  device.yAxisValue = ByteUtils.shortToBytes(y)
              }
          }

        }

        /**
         * Click handler for plain lights and for two-way and three-way lights. Nothing happens
         * while the row's switch is disabled. Otherwise the tips come first until never-show is
         * ticked; after that the three-way, two-way or level-only panel opens.
         */
        inner class SettingClickListener(val holder: DeviceViewHolder, val device: Device) :
            View.OnClickListener {
            /**
             * Exposes the adapter to the handlers that receive this listener.
             */
            val adapter get() = this@DeviceAdapter

            override fun onClick(v: View?) {
                if (!holder.switchView.isEnabled) {
                    return
                }
                // The flag passed is true once the tips have been shown three or more times.
                if (!prefHelper.isTipConfirmed()) {
                    showTipsDialog(prefHelper.getTipCount() >= 3, DeviceToggleHandler(this))
                } else {
                    // Three-way is tested before two-way, and the boolean passed to
                    // showThreeWaySwitchDialog is true only for three-way lights.
                    if (device.isThreeWayLight()) {
                        showThreeWaySwitchDialog(true, device.getDisplayName(this@AreaDeviceListActivity), ThreeChannelControl(this))
                    } else if (device.isTwoWayLight()) {
                        showThreeWaySwitchDialog(false, device.getDisplayName(this@AreaDeviceListActivity), TwoChannelControl(this))
                    } else {
                        // Passes the flags true, false, false, with a set of callbacks that
                        // handles only level, step and dismiss events.
                        showColorAdjustDialogOptions(device.getDisplayName(this@AreaDeviceListActivity), true, false, false, BrightnessSeekListener())
                    }
                }
            }

            /**
             * Level-only callbacks; brightness, threshold and gateway are fixed when the panel
             * opens.
             */
            inner class BrightnessSeekListener : LightControlPanel() {
                private var brightness: Byte = device.getBrightness()
                private val threshold: Int = commandDelayMs
                private val gateway: GatewayConnection? = gateways.get(device.getGatewayDatabaseIndex())

                override fun getDefaultBrightness(): Byte {
                    return this.brightness
                }

                override fun onDialogDismiss(dialog: Dialog) {
                    super.onDialogDismiss(dialog)
                    // Saves the on/off state and the level before the row is redrawn.
                    saveDeviceAt(holder.adapterPosition)
                    if (device.isGroup()) {
                        database.deleteAreaInfo(device.getDatabaseIndex(), getGroupIndexOfDevice(device))
                    }
                    refreshItem(holder.adapterPosition)
                }

                /**
                 * The release always sends and saves, even if a throttled drag send just went out,
                 * so the lamp and the database both end on the final value.
                 */
                override fun onSeekCommitEnd(seekBar: SeekBar) {
                    super.onSeekCommitEnd(seekBar)
                    val progress = seekBar.progress

                    //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                    val newProgress = if (progress == 0) 1
                    else progress
                    this.timestamp = this.currentTime
                    sendDeviceCommand(gateway, device, newProgress.toByte(),
                        zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                    )
                    updateLastSendTime()
                    device.setBrightness(newProgress.toByte())
                    saveDeviceAt(holder.adapterPosition)
                }

                override fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    super.onSeekProgressChanged(seekBar, progress, fromUser)
                    //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                    val newProgress = if (progress == 0) 1 else progress
                    // threshold is commandDelayMs (300 ms); drag values inside that gap are
                    // dropped and never saved.
                    if (this.currentTime - this.timestamp > this.threshold) {
                        this.timestamp = this.currentTime
                        sendDeviceCommand(this.gateway, device, newProgress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                        updateLastSendTime()
                    }
                }

                override fun onSeekStop(seekBar: SeekBar) {
                    super.onSeekStop(seekBar)
                    // The "+" button raises the slider by 3 and caps it at 254.
                    seekBar.progress = seekBar.progress + 3
                    if (seekBar.progress > 254) seekBar.progress = 254
                    // Restarting the throttle means a drag right after a step waits the full gap.
                    this.timestamp = this.currentTime
                    sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                    updateLastSendTime()
                    device.setBrightness(seekBar.progress.toByte())
                    saveDeviceAt(holder.adapterPosition)
                }

                override fun onSeekStart(seekBar: SeekBar) {
                    super.onSeekStart(seekBar)
                    // The "−" button lowers the slider by 3 and floors it at 1, never 0, so a
                    // brightness of 0 is never sent and the lamp is not cut off. For example,
                    // progress 2 becomes -1, then 1.
                    seekBar.progress = seekBar.progress - 3
                    if (seekBar.progress <= 0) seekBar.progress = 1
                    this.timestamp = this.currentTime
                    sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                    updateLastSendTime()
                    device.setBrightness(seekBar.progress.toByte())
                    saveDeviceAt(holder.adapterPosition)
                }
            }
        }

        /**
         * Holds the row, the device and the label range for the colour-temperature panel.
         * BrightnessTempClickListener creates one only to reach ColorTempConfirmCallback.
         */
        inner class ColorTempClickListener(
            private val holder: DeviceViewHolder,
            private val device: Device,
            private val presetIndex: Int
        ) {

            /**
             * Close action for the tips dialog: counts the showing, keeps the never-show tick,
             * then opens the panel with ColorTempSeekListener.
             */
            inner class ColorTempConfirmCallback : NeverShowTipsBase() {
                override fun onClose() {
                    super.onClose()
                    val tipCount = prefHelper.getTipCount() + 1
                    prefHelper.setTipCount(tipCount)
                    prefHelper.setNeverShowTips(neverShowTipsCheckBox.isChecked)
                    showColorAdjustDialogOptions(device.getDisplayName(this@AreaDeviceListActivity), true, true, false, ColorTempSeekListener())
                }

                /**
                 * Level and colour-temperature callbacks; each field is captured when the panel
                 * opens.
                 */
                inner class ColorTempSeekListener : LightControlPanel() {
                    private val threshold: Int = commandDelayMs
                    private var brightness: Byte = device.getBrightness()
                    /**
                     * A two-byte copy taken at opening and returned by getColorTempBytes.
                     */
                    private var colorTemperature: ByteArray =
                        byteArrayOf(device.getColorTemperature()[0], device.getColorTemperature()[1])
                    private val gateway: GatewayConnection? = gateways.get(device.getGatewayDatabaseIndex())

                    override fun getDefaultBrightness(): Byte {
                        return this.brightness
                    }

                    /**
                     * Steps up by 3, capped at 254: 100 becomes 103, and 253 ends as 254.
                     */
                    override fun onSeekStop(seekBar: SeekBar) {
                        super.onSeekStop(seekBar)
                        seekBar.progress = seekBar.progress + 3
                        if (seekBar.progress > 254) seekBar.progress = 254
                        this.timestamp = this.currentTime
                        sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                        updateLastSendTime()
                        device.setBrightness(seekBar.progress.toByte())
                        saveDeviceAt(holder.adapterPosition)
                    }

                    override fun onSeekCommitEnd(seekBar: SeekBar) {
                        super.onSeekCommitEnd(seekBar)
                        val progress = seekBar.progress

                        //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                        val newProgress = if (progress == 0) 1
                        else progress
                        this.timestamp = this.currentTime
                        sendDeviceCommand(gateway, device, newProgress.toByte(),
                            zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                        )
                        updateLastSendTime()
                        device.setBrightness(newProgress.toByte())
                        saveDeviceAt(holder.adapterPosition)
                    }

                    override fun getColorTempBytes(): ByteArray {
                        return this.colorTemperature
                    }

                    override fun onUpdate() {
                        super.onUpdate()
                        // presetIndex here is the constructor argument of ColorTempClickListener,
                        // which shadows the activity's field of the same name.
                        when (presetIndex) {
                            0 -> this.applyPresetA()
                            1 -> this.applyPresetB()
                            2 -> this.applyPresetC()
                            3 -> this.applyPresetD()
                            4 -> this.applyPresetE()
                            5 -> this.applyPresetF()
                            6 -> this.applyPresetG()
                        }
                        this.updateColorTempText(presetIndex)
                    }

                    override fun onSeekProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        super.onSeekProgressChanged(seekBar, progress, fromUser)
                        //避免progress为0,0交TM给灯泡,灯灭了灯泡就断电了
                        val newProgress = if (progress == 0) 1 else progress
                        if (this.currentTime - this.timestamp > this.threshold) {
                            this.timestamp = this.currentTime
                            sendDeviceCommand(this.gateway, device, newProgress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                            updateLastSendTime()
                        }
                    }

                    /**
                     * The released temperature is sent without the throttle, with swapped bytes,
                     * then stored unswapped and saved; for example, progress 0 gives 370.
                     */
                    override fun onColorSeekEnd(seekBar: SeekBar) {
                        super.onColorSeekEnd(seekBar)
                        val progress = seekBar.progress
                        this.timestamp = this.currentTime
                        //进度映射为153~370的色温值
                        val colorTempInt = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                        sendDeviceCommand(this.gateway, device,
                            ByteUtils.reverseBytes2(ByteUtils.shortToBytes(colorTempInt)),
                            zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                        )
                        updateLastSendTime()
                        device.setColorTemperature(ByteUtils.shortToBytes(colorTempInt))
                        saveDeviceAt(holder.adapterPosition)
                    }

                    override fun onSeekStart(seekBar: SeekBar) {
                        super.onSeekStart(seekBar)
                        seekBar.progress = seekBar.progress - 3
                        if (seekBar.progress <= 0) seekBar.progress = 1
                        this.timestamp = this.currentTime
                        sendDeviceCommand(this.gateway, device, seekBar.progress.toByte(), zeroBytes, 0.toByte(), 1.toByte(), 0.toByte())
                        updateLastSendTime()
                        device.setBrightness(seekBar.progress.toByte())
                        saveDeviceAt(holder.adapterPosition)
                    }

                    override fun onSeekProgressSet(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        super.onSeekProgressSet(seekBar, progress, fromUser)
                        // Throttled temperature drag; values skipped here are not stored.
                        if (this.currentTime - this.timestamp > this.threshold) {
                            this.timestamp = this.currentTime
                            //进度映射为153~370的色温值
                            val colorTempInt = 370 - ((progress * (1.0f / seekBar.max) * 217.0f).toInt() + 153) + 153
                            sendDeviceCommand(this.gateway, device,
                                ByteUtils.reverseBytes2(ByteUtils.shortToBytes(colorTempInt)),
                                zeroBytes, 0.toByte(), 1.toByte(), 0.toByte()
                            )
                            updateLastSendTime()
                        }
                    }

                    override fun onSeekProgress(seekBar: SeekBar, progress: Int) {
                        super.onSeekProgress(seekBar, progress)
                        // Label only, using the same offset formula as the other panels and shown
                        // with presetIndex.
                        val colorTemp = (217.0f - 217.0f / seekBar.max * progress).toInt()
                        colortemperature_tv.text = ByteUtils.toColorTemp(colorTemp + 153, presetIndex)
                    }

                    override fun onDialogDismiss(dialog: Dialog) {
                        // Only redraws after closing; the level and the temperature were already
                        // saved by the release and step handlers.
                        super.onDialogDismiss(dialog)
                        if (device.isGroup()) {
                            database.deleteAreaInfo(device.getDatabaseIndex(), getGroupIndexOfDevice(device))
                        }
                        refreshItem(holder.adapterPosition)
                    }
                }
            }
        }

        /**
         * Click handler for colour-temperature lights (type 2). The panel opens only while the
         * row's switch is on. Until never-show is ticked, the tips come first, and the panel opens
         * through ColorTempClickListener's close action.
         */
        inner class BrightnessTempClickListener(
            private val viewHolder: DeviceViewHolder,
            private val device: Device,
            private val temperatureQualityLevel: Int
        ) : View.OnClickListener {

            // This class controls the color and temperature to adjust the corresponding values.
            override fun onClick(view : View) {
                // isCheck reads the switch state; with the switch off, a tap does nothing.
                if (viewHolder.switchView.isCheck()) {
                    if (!prefHelper.isTipConfirmed()) {
                        showTipsDialog(prefHelper.getTipCount() >= 3, ColorTempClickListener(viewHolder, device, temperatureQualityLevel).ColorTempConfirmCallback())
                    } else {
                        val title : String = device.getDisplayName(this@AreaDeviceListActivity)
                        showColorAdjustDialogOptions(title, true, true, false, BrightnessTempSeekBarHandler())
                    }
                }
            }

            inner class BrightnessTempSeekBarHandler : LightControlPanel() {
                /**
                 * Despite its name, startTime holds the throttle gap commandDelayMs (300), which
                 * is compared with currentTime − timestamp.
                 */
                private var startTime = commandDelayMs
                private var brightness = device.brightness
                private var colorTemp = byteArrayOf(device.colorTemperature[0], device.colorTemperature[1])
                /**
                 * Fixed at construction; null if the gateway had no connection.
                 */
                private var gatewayDevice: GatewayConnection? = gateways[device.gatewayDatabaseIndex]

                override fun getDefaultBrightness(): Byte {
                    return brightness
                }
                /**
                 * Steps down by 3, floored at 1, then sends and saves at once.
                 */
                override fun onSeekStart(seekBar : SeekBar) {
                    super.onSeekStart(seekBar)
                    seekBar.progress = seekBar.progress - 3
                    if (seekBar.progress <= 0) {
                        seekBar.progress = 1
                    }
                    timestamp = currentTime
                    sendDeviceCommand(gatewayDevice, device, seekBar.progress.toByte(), zeroBytes, 0, 1, 0)
                    updateLastSendTime()
                    device.brightness = seekBar.progress.toByte()
                    saveDeviceAt(viewHolder.adapterPosition)
                }
                /**
                 * Steps up by 3, capped at 254, then sends and saves at once.
                 */
                override fun onSeekStop(seekBar : SeekBar) {
                    super.onSeekStop(seekBar)
                    seekBar.progress = seekBar.progress + 3
                    if (seekBar.progress > 254) {
                        seekBar.progress = 254
                    }
                    timestamp = currentTime
                    sendDeviceCommand(gatewayDevice, device, seekBar.progress.toByte(), zeroBytes, 0, 1, 0)
                    updateLastSendTime()
                    device.brightness = seekBar.progress.toByte()
                    saveDeviceAt(viewHolder.adapterPosition)
                }
                override fun onSeekCommitEnd(seekBar : SeekBar) {
                    super.onSeekCommitEnd(seekBar)
                    var progress : Int = seekBar.progress
                    if (progress == 0) {
                        progress = 1
                    }
                    timestamp = currentTime
                    sendDeviceCommand(gatewayDevice, device, progress.toByte(), zeroBytes, 0, 1, 0)
                    updateLastSendTime()
                    device.brightness = progress.toByte()
                    saveDeviceAt(viewHolder.adapterPosition)
                }
                override fun getColorTempBytes() : ByteArray {
                    return colorTemp
                }
                override fun onUpdate() {
                    super.onUpdate()
                    when (temperatureQualityLevel) {
                        0 -> applyPresetA()
                        1 -> applyPresetB()
                        2 -> applyPresetC()
                        3 -> applyPresetD()
                        4 -> applyPresetE()
                        5 -> applyPresetF()
                        6 -> applyPresetG()
                    }
                    updateColorTempText(temperatureQualityLevel)
                }
                override fun onSeekProgressChanged(seekBar : SeekBar, progress : Int, fromUser : Boolean) {
                    super.onSeekProgressChanged(seekBar, progress, fromUser)
                    // 0 becomes 1; the level is sent only when more than startTime ms have passed
                    // since the last send.
                    var commandBrightness : Byte = progress.toByte()
                    if (progress == 0) {
                        commandBrightness = 1
                    }
                    if (currentTime - timestamp > startTime) {
                        timestamp = currentTime
                        sendDeviceCommand(gatewayDevice, device, commandBrightness, zeroBytes, 0, 1, 0)
                        updateLastSendTime()
                    }
                }
                override fun onColorSeekEnd(seekBar : SeekBar) {
                    super.onColorSeekEnd(seekBar)
                    val naturalProgress : Int = seekBar.progress
                    timestamp = currentTime
                    // The mapping is written out in steps. With seekBar.max 100 and progress 25:
                    // the factor is 0.01, the scale is 54.25, temperatureValue is 207, inverted is
                    // 163 and adjusted is 316.
                    val conversionFactor = 1.0f / seekBar.max.toFloat()
                    val colorTemperatureScale = 217.0f * (conversionFactor * naturalProgress)
                    val temperatureValue : Int = colorTemperatureScale.toInt() + 153
                    val invertedProgress = 370 - temperatureValue
                    val colorTempAdjusted : Int = invertedProgress + 153
                    // Swapped for sending; the copy stored below stays in shortToBytes order.
                    val correctColorTemp = ByteUtils.reverseBytes2(ByteUtils.shortToBytes(colorTempAdjusted))
                    sendDeviceCommand(gatewayDevice, device, correctColorTemp, zeroBytes, 0, 1, 0)
                    updateLastSendTime()
                    device.colorTemperature = ByteUtils.shortToBytes(colorTempAdjusted)
                    saveDeviceAt(viewHolder.adapterPosition)
                }
                override fun onSeekProgressSet(seekBar : SeekBar, progress : Int, fromUser : Boolean) {
                    // Same mapping as onColorSeekEnd, but throttled by startTime and not stored.
                    super.onSeekProgressSet(seekBar, progress, fromUser)
                    if (currentTime - timestamp > startTime) {
                        timestamp = currentTime
                        val naturalProgress : Int = progress
                        val conversionFactor = 1.0f / seekBar.max.toFloat()
                        val colorTemperatureScale = 217.0f * (conversionFactor * naturalProgress)
                        val temperatureValue : Int = colorTemperatureScale.toInt() + 153
                        val invertedProgress = 370 - temperatureValue
                        val colorTempAdjusted : Int = invertedProgress + 153
                        val correctColorTemp = ByteUtils.reverseBytes2(ByteUtils.shortToBytes(colorTempAdjusted))
                        sendDeviceCommand(gatewayDevice, device, correctColorTemp, zeroBytes, 0, 1, 0)
                        updateLastSendTime()
                    }
                }
                override fun onSeekProgress(seekBar : SeekBar, progress : Int) {
                    super.onSeekProgress(seekBar, progress)
                    // Label only. With max 100 and progress 25, the offset is 217 − 54.25 =
                    // 162.75, which truncates to 162 and is shown as 315.
                    val colorTempOffset : Int = (217.0f - 217.0f / seekBar.max * progress).toInt()
                    colortemperature_tv.text = ByteUtils.toColorTemp(colorTempOffset + 153, temperatureQualityLevel)
                }
                override fun onDialogDismiss(dialog : Dialog) {
                    // Redraws the row after closing; the values were already saved by the release
                    // and step handlers.
                    super.onDialogDismiss(dialog)
                    if (device.isGroup) {
                        database.deleteAreaInfo(device.databaseIndex, getGroupIndexOfDevice(device))
                    }
                    refreshItem(viewHolder.adapterPosition)
                }
            }
        }
    }


    /**
     * Applies an on/off report to a type-14 device, whose isActive is 0 only while slots 0, 1 and
     * 2 of onoffState are all 0. For example, a type-2 report with flags 1 sets slot 2 and makes
     * the device active, while a type-0 or type-7 report writes slot 0.
     */
    class OnoffStateUpdater(private val event: DeviceHeader) : Function1<Device, Unit> {

        override fun invoke(device: Device) {
            if (device.deviceType == 14) {
                if (event.type < 1 || event.type > 3) {
                    device.onoffState[0] = event.flags
                } else {
                    device.onoffState[event.type.toInt()] = event.flags
                }
                device.isActive = if (device.onoffState[0].toInt() == 0 && device.onoffState[1].toInt() == 0 && device.onoffState[2].toInt() == 0) {
                    0
                } else {
                    1
                }
            }
        }

    }

    /**
     * Stores a microwave light's sensing distance straight from the packet's state; onDeviceState
     * uses this instead of reading level bytes.
     */
    class MicrowaveDistanceUpdater(private val packet: EndpointPacket) : Function1<Device, Unit> {

        override fun invoke(device: Device) {
            device.microwaveSensorSencingDistance = packet.state
        }

    }

}

// The list's members as its panels and dialogs reach them through the activity.
fun getGateways(activity: AreaDeviceListActivity) = activity.gateways

/**
 * The gap of 300 ms that every drag throttle in the panels compares against.
 */
fun getCommandDelayMs(activity: AreaDeviceListActivity) = activity.commandDelayMs

/**
 * The single array that every send uses as the transition time; it is shared, not copied.
 */
fun getZeroBytes(activity: AreaDeviceListActivity) = activity.zeroBytes

/**
 * The same lazily built TipPrefs the activity uses; the first call to either creates it.
 */
fun getPrefHelper(activity: AreaDeviceListActivity) = activity.prefHelper

/**
 * Despite the function's name, this returns the activity's database.
 */
fun getGatewayManager(activity: AreaDeviceListActivity) = activity.database

/**
 * Stamps lastSendTime; call it after a send so the time stays current.
 */
fun updateLastSendTimeOf(activity: AreaDeviceListActivity) = activity.updateLastSendTime()

/**
 * Returns the device's group index on its gateway, as found in the database.
 */
fun netAreaInfo(activity: AreaDeviceListActivity, device: Device) = activity.getGroupIndexOfDevice(device)

/**
 * Saves and redraws the row at this position; out-of-range positions are ignored.
 */
fun saveDeviceAt(activity: AreaDeviceListActivity, position: Int) = activity.saveDeviceAt(position)
