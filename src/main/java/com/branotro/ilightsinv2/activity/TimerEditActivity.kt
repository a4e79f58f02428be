/*
 * Lets the user create or edit a gateway timer: its name, start and end times, a repeat mode,
 * optional fading, and the devices to switch at start and at finish. In edit mode (editMode 0),
 * loadTimerFromIntent fills every field from a passed Timer2, while add mode (editMode 1) keeps
 * the defaults, and any other mode closes the screen. Device picks come back through
 * onActivityResult into startSendMap and finishSendMap, and the widget listeners record edits in
 * the changed and nameEdited flags. CommitClickListener validates the input, builds DeviceInfo
 * lists per gateway, sends TimerSet packets in chunks of ten and then finishes. Back presses and
 * initToast compare the device maps with the snapshots taken at load and ask for confirmation
 * before leaving.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.collection.MultiValueMap
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.dialog.RangeListener
import com.branotro.ilightsinv2.command2.GatewayIdentityPacket
import com.branotro.ilightsinv2.command2.TimerSet
import com.branotro.ilightsinv2.g.message.DeviceInfo
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.util.ListUtils
import java.util.Collections

/**
 * Holds all edit state as mutable fields, which the widget listeners, the picker results and the
 * commit handler all read and write.
 */
class TimerEditActivity : BaseToolbarActivity() {

    /**
     * Request codes that onActivityResult uses to tell a start-device picker result from a
     * finish-device picker result.
     */
    private val startPickRequestCode = 1
    private val endPickRequestCode = 2

    /**
     * Set from the diverType extra: 0 edits an existing timer and 1 adds a new one. -1 (extra
     * missing) or any other value makes setTitleByMode finish the activity.
     */
    private var editMode = -1
    /**
     * Assigned only in edit mode, when the Timer extra is a Timer2; the commit handler and
     * setupTextWatchers read it only when editMode is 0.
     */
    private lateinit var timerObject: Timer2
    /**
     * Defaults for a new timer are a weekly repeat from 06:30 to 18:30. Edit mode overwrites them
     * from the loaded timer, and the time pickers and the repeat dialog change them later.
     */
    private var repeatType: Byte = Timer2.REPEAT
    private var startHour: Byte = 6
    private var startMinute: Byte = 30
    private var endHour: Byte = 18
    private var endMinute: Byte = 30
    /**
     * Name text as first shown in edit mode; isNameChanged compares the current field against it.
     * It stays empty in add mode.
     */
    private var originalName = ""
    /**
     * Fade duration in seconds. It is computed at commit from the span between start and end when
     * the fade box is checked, and clamped before it is written into finish states.
     */
    private var fadeTime = 0
    /**
     * Set to 1 after the first database row is read in loadTimerFromIntent, so only that row
     * decides the initial state of the fade checkbox.
     */
    private var firstStatusSeen = 0

    /**
     * Picked devices keyed by TimerDevice id: start devices carry the state applied at the start
     * time, finish devices the state applied at the end time. A picker result replaces either map
     * completely.
     */
    private var startSendMap = HashMap<Long, Timer2.TimerDevice>()
    private var finishSendMap = HashMap<Long, Timer2.TimerDevice>()

    /**
     * Snapshots of the ids loaded in edit mode; checkDevicesChanged compares the live maps against
     * them. They stay empty in add mode, so any pick there counts as a change.
     */
    private var startSendIds = HashSet<Long>()
    private var finishSendIds = HashSet<Long>()

    /**
     * Set by any edit to the times, repeat mode, weekdays, day count or device picks, and by fade
     * merging at commit. In edit mode it decides whether the full timer is resent or only the
     * name.
     */
    private var changed = false
    /**
     * Becomes true once the name field's text changes after its watcher is attached; isNameChanged
     * needs it together with a differing value.
     */
    private var nameEdited = false
    /**
     * True while the name field's UTF-8 encoding is longer than 24 bytes, as set in
     * setupTextWatchers; the commit handler then stops with the nameOver24Byte toast.
     */
    private var sending = false
    /**
     * Gateway indexes of every device returned by either picker; add-mode conflict checks run once
     * per index. Entries are only ever added here, never removed.
     */
    private var gatewayIndexSet = HashSet<Int>()

    /**
     * Runs the whole save. It validates in a fixed order (name length, empty name, no devices,
     * time order, repeat data, schedule conflicts, the per-gateway device limit, name uniqueness),
     * then builds and sends the packets. A failed check shows a toast and returns without sending
     * or finishing; reaching the end always finishes the activity.
     */
    private class CommitClickListener(private val owner: TimerEditActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The flag marks a name longer than 24 UTF-8 bytes, which is the length later used for
            // the name bytes.
            if (owner.sending) {
                owner.showToastByResOnUi(R.string.nameOver24Byte)
                return
            }
            // The empty check runs on the trimNul result, and this same string is later converted
            // by stringToBytes with a length of 24.
            val originalNameString = ByteUtils.trimNul(owner.findViewById<EditText>(R.id.timerEditName).text.toString())
            if (originalNameString == "") {
                val toastMsg = owner.getString(R.string.pleaseEnterTimerName)
                owner.updateToastShort(toastMsg)
                return
            }
            // At least one start or finish device is required; a selection in either map alone is
            // enough.
            if (owner.startSendMap.size <= 0 && owner.finishSendMap.size <= 0) {
                owner.showToastByResOnUi(R.string.pleaseSelectAtLeastOneDevice)
                return
            }

            // With fading, the end must be strictly later than the start on the same day, because
            // the fade duration is the span between them. Example: 06:30 to 18:30 gives 60 * (1110
            // - 390) = 43200 seconds, while 18:30 to 06:30 is refused.
            val fadeActive = owner.findViewById<CheckBox>(R.id.timerFadeInOutCheckbox).isChecked
            if (fadeActive) {
                if (owner.startHour > owner.endHour || (owner.startHour == owner.endHour && owner.startMinute >= owner.endMinute)) {
                    val errorMsg = owner.getString(R.string.scheduleFadeTimeWarn)
                    owner.updateToastShort(errorMsg)
                    return
                }
                owner.fadeTime =
                    60 * ((owner.endHour * 60 + owner.endMinute) - (owner.startHour * 60 + owner.startMinute))
            } else if (owner.startHour == owner.endHour && owner.startMinute >= owner.endMinute) {
                // Without fading, only an equal hour with the start minute at or after the end
                // minute is refused; a start hour later than the end hour passes, for example
                // 22:00 to 06:00.
                val errorMsg = owner.getString(R.string.scheduleFadeTimeWarn)
                owner.updateToastShort(errorMsg)
                return
            }

            // repeatCycle means something different for each repeat type: 0 for no repeat, a
            // weekday bit mask for REPEAT, and a day count for ONCE.
            var repeatCycle: Byte = 0
            when (owner.repeatType) {
                Timer2.NO_REPEAT -> repeatCycle = 0
                Timer2.REPEAT -> {
                    val sunRepeat = owner.findViewById<CheckBox>(R.id.timerEditSun).isChecked
                    val monRepeat = owner.findViewById<CheckBox>(R.id.timerEditMon).isChecked
                    val tueRepeat = owner.findViewById<CheckBox>(R.id.timerEditTue).isChecked
                    val wedRepeat = owner.findViewById<CheckBox>(R.id.timerEditWen).isChecked
                    val thuRepeat = owner.findViewById<CheckBox>(R.id.timerEditThu).isChecked
                    val friRepeat = owner.findViewById<CheckBox>(R.id.timerEditFri).isChecked
                    val satRepeat = owner.findViewById<CheckBox>(R.id.timerEditSat).isChecked

                    // A weekly repeat needs at least one weekday. The seven flags go to
                    // flagsToByte in Sunday-to-Saturday order, the same order loadTimerFromIntent
                    // uses with testBit for bits 0 to 6.
                    if (ByteUtils.allFlagsFalse(
                            sunRepeat,
                            monRepeat,
                            tueRepeat,
                            wedRepeat,
                            thuRepeat,
                            friRepeat,
                            satRepeat
                        )
                    ) {
                        val toastMsg = owner.getString(R.string.pleaseChooseDate)
                        owner.updateToastShort(toastMsg)
                        return
                    }

                    repeatCycle = ByteUtils.flagsToByte(
                        sunRepeat, monRepeat, tueRepeat, wedRepeat, thuRepeat, friRepeat, satRepeat
                    )
                }
                Timer2.ONCE -> {
                    try {
                        // The day count must parse as an integer from 0 to 255 so it fits one
                        // unsigned byte. toByte keeps the low 8 bits, so 200 is stored as -56 and
                        // read back as 200 through unsignedByte.
                        val dayCount = owner.findViewById<EditText>(R.id.timerEditDayCount).text.toString().toInt()
                        if (dayCount < 0 || dayCount > 255) {
                            val toastMsg = owner.getString(R.string.repeatOnceDaysCountMax)
                            owner.updateToastShort(toastMsg)
                            return
                        }
                        repeatCycle = dayCount.toByte()
                    } catch (e: Exception) {
                        owner.findViewById<EditText>(R.id.timerEditDayCount).setText("")
                        return
                    }
                }
            }
            // Edit mode checks only the existing timer's gateway. Each query also gets the timer's
            // database index, true, and flags for whether the start or end time and the cycle bits
            // differ from the stored timer.
            if (owner.editMode == 0) {
                val oldCycle = owner.timerObject.repeatCycle
                // bitsDiffer compares the stored and new cycle bytes; its result is passed to
                // every conflict query below.
                val repeatCycleDiff = ByteUtils.bitsDiffer(oldCycle, repeatCycle)
                val oldStartChanged = !(owner.startHour == owner.timerObject.startHour && owner.startMinute == owner.timerObject.startMinute)
                val oldFinishChanged = !(owner.endHour == owner.timerObject.endHour && owner.endMinute == owner.timerObject.endMinute)
                // The new start time must collide with neither an existing start nor an existing
                // end, so both queries run with the start hour and minute.
                var startConflict = owner.database.hasConflictOnStart(
                    repeatCycle,
                    owner.startHour,
                    owner.startMinute,
                    owner.timerObject.gatewayIndex,
                    owner.timerObject.databaseIndex,
                    true,
                    oldStartChanged,
                    repeatCycleDiff
                )
                startConflict = startConflict || owner.database.hasTimerConflictOnEnd(
                    repeatCycle,
                    owner.startHour,
                    owner.startMinute,
                    owner.timerObject.gatewayIndex,
                    owner.timerObject.databaseIndex,
                    true,
                    oldStartChanged,
                    repeatCycleDiff
                )
                if (startConflict) {
                    val msg = owner.getString(R.string.existsStartScheduleTime)
                    owner.updateToastShort(msg)
                    return
                }
                // The end time gets the same two queries with the end hour and minute, and a
                // conflict is reported with its own message.
                var finishConflict = owner.database.hasTimerConflictOnEnd(
                    repeatCycle,
                    owner.endHour,
                    owner.endMinute,
                    owner.timerObject.gatewayIndex,
                    owner.timerObject.databaseIndex,
                    true,
                    oldFinishChanged,
                    repeatCycleDiff
                )
                finishConflict = finishConflict || owner.database.hasConflictOnStart(
                    repeatCycle,
                    owner.endHour,
                    owner.endMinute,
                    owner.timerObject.gatewayIndex,
                    owner.timerObject.databaseIndex,
                    true,
                    oldFinishChanged,
                    repeatCycleDiff
                )
                if (finishConflict) {
                    val msg = owner.getString(R.string.existsEndScheduleTime)
                    owner.updateToastShort(msg)
                    return
                }
            } else {
                // Add mode has no existing timer, so each gateway that any picked device belongs
                // to is checked with index -1 and all flags false. One conflicting gateway is
                // enough to fail, and a start conflict is reported before an end conflict.
                var startOk = true
                var endOk = true
                for (gatewayIndex in owner.gatewayIndexSet) {
                    if (owner.database.hasConflictOnStart(
                            repeatCycle,
                            owner.startHour,
                            owner.startMinute,
                            gatewayIndex,
                            -1,
                            false,
                            false,
                            false
                        ) || owner.database.hasTimerConflictOnEnd(
                            repeatCycle,
                            owner.startHour,
                            owner.startMinute,
                            gatewayIndex,
                            -1,
                            false,
                            false,
                            false
                        )
                    ) {
                        startOk = false
                    }
                    if (owner.database.hasTimerConflictOnEnd(
                            repeatCycle,
                            owner.endHour,
                            owner.endMinute,
                            gatewayIndex,
                            -1,
                            false,
                            false,
                            false
                        ) || owner.database.hasConflictOnStart(
                            repeatCycle,
                            owner.endHour,
                            owner.endMinute,
                            gatewayIndex,
                            -1,
                            false,
                            false,
                            false
                        )
                    ) {
                        endOk = false
                    }
                }
                if (!startOk) {
                    val msg = owner.getString(R.string.existsStartScheduleTime)
                    owner.updateToastShort(msg)
                    return
                }
                if (!endOk) {
                    val msg = owner.getString(R.string.existsEndScheduleTime)
                    owner.updateToastShort(msg)
                    return
                }
            }
            // From here the two device maps are merged into DeviceInfo records keyed by id, each
            // carrying a start state and a finish state. A device found in only one map gets the
            // zero-filled 10-byte array for the other state.
            val sendList = ArrayList<DeviceInfo>()
            val fullSendMap = HashMap<Long, DeviceInfo>()
            // Ten zero bytes used as the state for whichever side a device was not picked for.
            val emptyStartPacket = ByteArray(10)
            for (i in 0 until 10) {
                emptyStartPacket[i] = 0
            }
            // The maps are copied so that removing remote-gateway entries here leaves startSendMap
            // itself untouched.
            val copyStartMap = HashMap<Long, Timer2.TimerDevice>()
            copyStartMap.putAll(owner.startSendMap)
            val iter = copyStartMap.values.iterator()
            while (iter.hasNext()) {
                val entry = iter.next()
                // Devices on a remote gateway are dropped and are not sent from this screen.
                if (entry.gatewayisRemote) {
                    iter.remove()
                    continue
                }
                // A start device becomes a DeviceInfo with a copy of its state as start data and
                // zeros as finish data; the finish loop may fill in the finish data later.
                val deviceInfo = DeviceInfo(
                    entry.deviceAddress,
                    entry.endPoint,
                    entry.state.copyOf(),
                    emptyStartPacket,
                    entry.deviceDatabaseIndex,
                    entry.gatewayDatabaseIndex,
                    entry.type
                )
                fullSendMap[deviceInfo.id] = deviceInfo
                sendList.add(deviceInfo)
            }
            copyStartMap.clear()

            // The same copy-and-filter pass is run for the finish devices.
            val copyFinishMap = HashMap<Long, Timer2.TimerDevice>()
            copyFinishMap.putAll(owner.finishSendMap)
            val finishIter = copyFinishMap.values.iterator()
            while (finishIter.hasNext()) {
                val entry = finishIter.next()
                if (entry.gatewayisRemote) {
                    finishIter.remove()
                    continue
                }
                // A device already added from the start map gets this finish state merged into its
                // existing record instead of a second record. Only these merged devices have their
                // fade bytes rewritten.
                val existing = fullSendMap[entry.id]
                if (existing != null) {
                    // the fade time is stored in bytes 6..9 of the finish state
                    val sw = owner.findViewById<CheckBox>(R.id.timerFadeInOutCheckbox)
                    if (sw.isChecked) {
                        // When the state's first byte is 17, the fade is clamped to 6553 so that
                        // fade * 10 fits 16 bits, then written high byte first into bytes 6-7 and
                        // again into 8-9. Example: 43200 seconds clamps to 6553, and 65530 =
                        // 0xFFFA makes bytes 6 to 9 FF FA FF FA.
                        if (entry.state[0] == 17.toByte()) {
                            var scaledFade = owner.fadeTime
                            if (scaledFade > 6553) {
                                scaledFade = 6553
                            }
                            // Only the listed type codes, which include every code that
                            // getTimerDeviceType can produce for types 4, 5, 12 and 13, get fade
                            // bytes; other types keep their state.
                            when (entry.type) {
                                1, 2, 3, 4, 5, 10, 12, 13,
                                20001, 20002, 30001, 30002,
                                40001, 40002, 50001, 50002 -> {
                                    entry.state[7] = (scaledFade * 10 and 0xff).toByte()
                                    entry.state[6] = (scaledFade * 10 shr 8 and 0xff).toByte()
                                    entry.state[9] = (scaledFade * 10 and 0xff).toByte()
                                    entry.state[8] = (scaledFade * 10 shr 8 and 0xff).toByte()
                                }
                                else -> {
                                }
                            }
                        } else {
                            // For any other first byte, fadeTime itself is clamped to 65530 and
                            // written low byte first. Example: 43200 = 0xA8C0 makes bytes 6 to 9
                            // C0 A8 C0 A8. The clamp also changes owner.fadeTime for the later
                            // devices in this loop.
                            if (owner.fadeTime > 65530) {
                                owner.fadeTime = 65530
                            }
                            // With a positive fade on a two-way or three-way light, byte 1 is
                            // changed from 0xFF to 0 and bytes 2 and 3 are zeroed before the fade
                            // bytes are written.
                            if (owner.fadeTime > 0 &&
                                (entry.isThreeWayLight || entry.isTwoWayLight)
                            ) {
                                if (entry.state[1] == 0xFF.toByte()) {
                                    entry.state[1] = 0x00.toByte()
                                }
                                entry.state[2] = 0x00.toByte()
                                entry.state[3] = 0x00.toByte()
                            }
                            when (entry.type) {
                                1, 2, 3, 4, 5, 10, 12, 13,
                                20001, 20002, 30001, 30002,
                                40001, 40002, 50001, 50002 -> {
                                    entry.state[6] = (owner.fadeTime and 0xff).toByte()
                                    entry.state[7] = (owner.fadeTime shr 8 and 0xff).toByte()
                                    entry.state[8] = (owner.fadeTime and 0xff).toByte()
                                    entry.state[9] = (owner.fadeTime shr 8 and 0xff).toByte()
                                }
                                else -> {
                                }
                            }
                        }
                    } else {
                        // Without fading the four fade bytes are zeroed, so a fade carried in a
                        // state loaded from the stored timer is cleared.
                        entry.state[6] = 0.toByte()
                        entry.state[7] = 0.toByte()
                        entry.state[8] = 0.toByte()
                        entry.state[9] = 0x00.toByte()
                    }
                    // Merging marks the timer as changed, so in edit mode a commit whose start and
                    // finish devices overlap always takes the full resend path.
                    owner.changed = true

                    // entry.state was already modified in place. Because putAll copies references,
                    // entry is the same TimerDevice held in finishSendMap, so that map sees the
                    // new bytes as well.
                    existing.finishState = entry.state.copyOf()
                } else {
                    // A finish-only device gets zeros for its start data and an unmodified copy of
                    // its state, so no fade bytes are written for it.
                    val deviceInfo = DeviceInfo(
                        entry.deviceAddress,
                        entry.endPoint,
                        emptyStartPacket,
                        entry.state.copyOf(),
                        entry.deviceDatabaseIndex,
                        entry.gatewayDatabaseIndex,
                        entry.type
                    )
                    fullSendMap[deviceInfo.id] = deviceInfo
                    sendList.add(deviceInfo)
                }
            }
            copyFinishMap.clear()
            // The list is sorted before grouping, so the grouping loop below visits devices in
            // this sorted order.
            Collections.sort(sendList, DeviceSorter.SceneComparator(2))
            owner.logMessage("SendList大小 " + sendList.size)

            // ids holds the timer name as bytes, built with a length of 24. It is sent as the name
            // in every TimerSet packet and used for the name lookups below.
            val ids = ByteUtils.stringToBytes(originalNameString, 24)

            val indexToDevice = HashMap<Long, DeviceInfo>()
            val indexToGateway = HashMap<Int, GatewayConfig>()
            // Groups device ids by gateway database index, so each gateway receives only its own
            // devices.
            val gatewayToDeviceList = MultiValueMap<Int, Long>()

            for (dev in sendList) {
                indexToDevice[dev.id] = dev
                gatewayToDeviceList.put(dev.gatewayDatabaseIndex, dev.id)
            }
            // One gateway may carry at most 20 devices for one timer, matching the UpperLimit of
            // 20 passed to the pickers. 21 devices on one gateway reject the commit even when the
            // other gateways have few.
            var over20 = false
            gatewayToDeviceList.forEachEntry { t, u ->
                if (u.size > 20) {
                    over20 = true
                }
            }
            if (over20) {
                val msg = owner.getString(R.string.timerDeviceSelectedOver20Devicenew)
                owner.showLongToast(msg)
                return
            }
            // Sends this gateway's devices in chunks of at most 10, numbering the chunks from 1
            // and giving every packet the gateway's total device count. Example: 17 devices go out
            // as packet 1 with 10 and packet 2 with 7, both stating 17. Only the edit path uses
            // it; the add path repeats the same loop inline.
            fun sendToConnection(dayNum: Byte, connect: GatewayConnection) {
                val deviceList = ArrayList<DeviceInfo>()
                val deviceIds = gatewayToDeviceList.get(connect.gatewayDatabaseIndex)
                if (deviceIds != null) {
                    for (number in deviceIds) {
                        val device = indexToDevice[number]
                        if (device != null) {
                            deviceList.add(device)
                        }
                    }
                }
                var num: Byte = 0
                for (subList in ListUtils.splitIntoChunks(10, deviceList)) {
                    num++
                    connect.sendPacket(
                        TimerSet.FACTORY.createFull(
                            connect,
                            dayNum,
                            ids,
                            1,
                            owner.repeatType,
                            repeatCycle,
                            owner.startHour,
                            owner.startMinute,
                            owner.endHour,
                            owner.endMinute,
                            deviceList.size.toByte(),
                            num,
                            subList.size.toByte(),
                            subList
                        )
                    )
                }

            }
            // Mode 1 adds a new timer and mode 0 updates an existing one.
            when (owner.editMode) {
                1 -> {
                    // a timer with this name must not exist yet
                    if (owner.manager2.getTimersByName(ids).isNotEmpty()) {
                        owner.showToastByResOnUi(R.string.canNotUseThisName)
                        return
                    }
                    // check gateways and send
                    for (gwIndex in gatewayToDeviceList.keys()) {
                        val gatewayConfig = owner.database.getGatewayByIndex(gwIndex)
                        if (gatewayConfig == null) {
                            owner.showToastByResOnUi(R.string.errorNotFoundInDatabase)
                            return
                        } else {
                            indexToGateway[gwIndex] = gatewayConfig
                        }
                    }
                    // Each gateway gets its own timer number from getNextTimerNum. An offline
                    // gateway, or one with no free number, only shows a toast, and the loop moves
                    // on to the rest.
                    gatewayToDeviceList.forEachEntry { t, u ->
                        val connection =
                            owner.manager2.getGateway(
                                indexToGateway[t]?.macAddress ?: ByteBuffers.emptyBytes
                            )
                        if (connection == null) {
                            owner.showToastByResOnUi(R.string.gatewayOffline)
                        } else {
                            val subArgument = ArrayList<DeviceInfo>()
                            for (index in u) {
                                val device = indexToDevice[index]
                                if (device != null) {
                                    subArgument.add(device)
                                }
                            }
                            if (subArgument.size > 0) {
                                val dayNum =
                                    owner.database.getNextTimerNum(
                                        connection.gatewayDatabaseIndex,
                                        connection.accountDatabaseIndex
                                    )
                                // A number of zero or less means no free timer slot; the message
                                // is filled in with the account name and the word for timer.
                                if (dayNum <= 0) {
                                    val msg = owner.getString(R.string.get__NumErrorGateway__hasReachUpperLimit)
                                    val tips = String.format(
                                        msg,
                                        String(connection.accountName),
                                        owner.getString(R.string.timer)
                                    )
                                    owner.updateToastShort(tips)
                                } else {
                                    // The same chunking as sendToConnection: chunks of at most 10,
                                    // numbered from 1, each stating the gateway's total.
                                    var num: Byte = 0
                                    for (subList in ListUtils.splitIntoChunks(10, subArgument)) {
                                        num++
                                        connection.sendPacket(
                                            TimerSet.FACTORY.createFull(
                                                connection,
                                                dayNum,
                                                ids,
                                                1,
                                                owner.repeatType,
                                                repeatCycle,
                                                owner.startHour,
                                                owner.startMinute,
                                                owner.endHour,
                                                owner.endMinute,
                                                subArgument.size.toByte(),
                                                num,
                                                subList.size.toByte(),
                                                subList
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                0 -> {
                    // A renamed timer must not take a name that another timer already uses.
                    if (owner.isNameChanged()) {
                        // a timer with the new name must not exist yet
                        if (owner.manager2.getTimersByName(ids).isNotEmpty()) {
                            owner.showToastByResOnUi(R.string.canNotUseThisName)
                            return
                        }
                    }
                    // When anything beyond the name changed, each gateway is handled according to
                    // whether it already holds the timer (found by its old name) and whether it
                    // still has devices to send.
                    if (owner.changed) {
                        // Maps a gateway index to the timer number that gateway already uses for
                        // this timer.
                        val rawTimerList = HashMap<Int, Byte>()
                        for (timer in owner.manager2.getTimersByName(owner.timerObject.name, true)) {
                            rawTimerList[timer.gatewayIndex] = timer.num
                        }
                        val sendingGateways = HashSet<Int>()
                        for (gw in fullSendMap.values) {
                            sendingGateways.add(gw.gatewayDatabaseIndex)
                        }
                        var gatewayTimerNum: Byte = 0
                        // A gateway that holds the timer but now has no devices gets a
                        // GatewayIdentityPacket carrying that number. A gateway that still has
                        // devices gets the full timer resent under the same number.
                        for (key in rawTimerList.keys) {
                            gatewayTimerNum = rawTimerList[key] ?: 0
                            if (!sendingGateways.contains(key)) {
                                val connection = owner.manager2.getGatewayByIndex(key)
                                if (connection != null) {
                                    connection.sendPacket(
                                        GatewayIdentityPacket.FACTORY.create(
                                            connection,
                                            gatewayTimerNum
                                        )
                                    )
                                } else {
                                    owner.showToastByResOnUi(R.string.gatewayOffline)
                                }
                            } else {
                                val connection = owner.manager2.getGatewayByIndex(key)
                                if (connection != null) {
                                    sendToConnection(gatewayTimerNum, connection)
                                } else {
                                    owner.showToastByResOnUi(R.string.gatewayOffline)
                                }
                            }
                        }

                        // A gateway with devices that does not hold the timer yet gets a fresh
                        // number, just as in add mode.
                        for (index in sendingGateways) {
                            if (!rawTimerList.keys.contains(index)) {
                                val connection = owner.manager2.getGatewayByIndex(index)
                                if (connection != null) {
                                    // this gateway does not hold the timer yet
                                    gatewayTimerNum = owner.database.getNextTimerNum(
                                        connection.gatewayDatabaseIndex,
                                        connection.accountDatabaseIndex
                                    )
                                    if (gatewayTimerNum <= 0) {
                                        val msg =
                                            owner.getString(R.string.get__NumErrorGateway__hasReachUpperLimit)
                                        val tips = String.format(
                                            msg,
                                            String(connection.accountName),
                                            owner.getString(R.string.timer)
                                        )
                                        owner.updateToastShort(tips)
                                    } else {
                                        sendToConnection(gatewayTimerNum, connection)
                                    }
                                } else {
                                    owner.showToastByResOnUi(R.string.gatewayOffline)
                                }
                            }
                        }
                    } else if (owner.isNameChanged()) {
                        // With only the name changed, every gateway holding the timer gets a short
                        // packet with its existing number and the new name bytes; offline gateways
                        // are skipped without a toast.
                        for (timer in owner.manager2.getTimersByName(owner.timerObject.name, true)) {
                            val connection = owner.manager2.getGatewayByIndex(timer.gatewayIndex)
                            if (connection != null) {
                                connection.sendPacket(
                                    TimerSet.FACTORY.createBasic(
                                        connection,
                                        timer.num,
                                        ids
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Reached after every send path, including the ones that showed offline or limit
            // toasts, so the screen closes even when some gateways got no packet.
            owner.finish()
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_timer_edit

    /**
     * Wires every widget. onCreate calls it after loadTimerFromIntent, so the values set during
     * loading do not trigger the change listeners attached here.
     */
    private fun setupClickListeners() {
        findViewById<Button>(R.id.timerEditStartPickDevice).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens TimerPickDeviceActivity with the current start selection, diverType 7 and
                // a limit of 20; the result comes back through onActivityResult under
                // startPickRequestCode.
                val intent = Intent(this@TimerEditActivity, TimerPickDeviceActivity::class.java)
                intent.putExtra("diverType", 7)
                intent.putExtra(TimerPickDeviceActivity.return_id, startSendMap)
                intent.putExtra("UpperLimit", 20)
                intent.putExtra(
                    "ActivityName",
                    TimerEditActivity::class.java.simpleName
                )
                startActivityForResult(intent, startPickRequestCode)
            }
        })

        findViewById<Button>(R.id.timerEditEndPickDevice)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The same picker for finish devices, with diverType 8 and endPickRequestCode.
                    val intent = Intent(this@TimerEditActivity, TimerPickDeviceActivity::class.java)
                    intent.putExtra("diverType", 8)
                    intent.putExtra(
                        TimerPickDeviceActivity.return_id,
                        finishSendMap
                    )
                    intent.putExtra("UpperLimit", 20)
                    intent.putExtra(
                        "ActivityName",
                        TimerEditActivity::class.java.simpleName
                    )
                    startActivityForResult(intent, endPickRequestCode)
                }
            })

        findViewById<Button>(R.id.timerEditCommitButton)
            .setOnClickListener(CommitClickListener(this))

        findViewById<TextView>(R.id.timerStartTime).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val title = getString(R.string.startTime)
                // The picker opens at the current start time; a new value updates the label, the
                // start fields and the changed flag.
                showTimePickerDialog(
                    title,
                    startHour.toInt(),
                    startMinute.toInt(),
                    object : RangeListener() {
                        override fun onRangeChanged(hour: Int, minute: Int) {
                            findViewById<TextView>(R.id.timerStartTime).text =
                                ByteUtils.formatTime(hour, minute)
                            startHour = hour.toByte()
                            startMinute = minute.toByte()
                            changed = true
                        }
                    }
                )
            }
        })

        findViewById<TextView>(R.id.timerEndTime).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val title = getString(R.string.endTime)
                // A mirror of the start-time picker for the end time.
                showTimePickerDialog(
                    title,
                    endHour.toInt(),
                    endMinute.toInt(),
                    object : RangeListener() {
                        override fun onRangeChanged(hour: Int, minute: Int) {
                            findViewById<TextView>(R.id.timerEndTime).text =
                                ByteUtils.formatTime(hour, minute)
                            endHour = hour.toByte()
                            endMinute = minute.toByte()
                            changed = true
                        }
                    }
                )
            }
        })

        findViewById<RelativeLayout>(R.id.timerEditRepeatLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each of the three rows in the repeat dialog switches the mode, marks the
                    // timer changed and closes the dialog.
                    val panelView = inflateLayout(R.layout.dialog_timer_repeat)
                    val dialog = showDialogView(panelView)
                    val weeklyLayout = panelView.findViewById<LinearLayout>(R.id.repeat_weekly)
                    val neverLayout = panelView.findViewById<LinearLayout>(R.id.repeat_never)
                    val dayCountLayout = panelView.findViewById<LinearLayout>(R.id.repeat_daycount)

                    weeklyLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            changed = true
                            setRepeatWeekly()
                            dialog.cancel()
                        }
                    })

                    dayCountLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            changed = true
                            setRepeatDays()
                            dialog.cancel()
                        }
                    })

                    neverLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            changed = true
                            setRepeatNever()
                            dialog.cancel()
                        }
                    })
                }
            })

        // Any edit to the day count marks the timer changed.
        findViewById<EditText>(R.id.timerEditDayCount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                changed = true
            }
        })

        // One shared listener for all seven weekday boxes; it only sets changed.
        val onCheckedChangeListener =
            CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> changed = true }

        findViewById<CheckBox>(R.id.timerEditSun).setOnCheckedChangeListener(onCheckedChangeListener)
        findViewById<CheckBox>(R.id.timerEditMon).setOnCheckedChangeListener(onCheckedChangeListener)
        findViewById<CheckBox>(R.id.timerEditTue).setOnCheckedChangeListener(onCheckedChangeListener)
        findViewById<CheckBox>(R.id.timerEditWen).setOnCheckedChangeListener(onCheckedChangeListener)
        findViewById<CheckBox>(R.id.timerEditThu).setOnCheckedChangeListener(onCheckedChangeListener)
        findViewById<CheckBox>(R.id.timerEditFri).setOnCheckedChangeListener(onCheckedChangeListener)
        findViewById<CheckBox>(R.id.timerEditSat).setOnCheckedChangeListener(onCheckedChangeListener)
        // Tapping the layout around the fade checkbox toggles it. This does not set changed; the
        // box is only read at commit.
        findViewById<FrameLayout>(R.id.timerFadeInOutCheckboxLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    findViewById<CheckBox>(R.id.timerFadeInOutCheckbox).isChecked =
                        !findViewById<CheckBox>(R.id.timerFadeInOutCheckbox).isChecked
                }
            })
    }

    /**
     * Reads the mode. In edit mode it fills every field from the Timer2 extra and rebuilds the
     * device maps from the database rows of every timer stored under this name.
     */
    private fun loadTimerFromIntent() {
        editMode = intent.getIntExtra("diverType", -1)
        if (editMode == 0) {
            // edit mode
            if (intent.hasExtra("Timer")) {
                val receiver = intent.getSerializableExtra("Timer")
                if (receiver is Timer2) {
                    timerObject = receiver
                    // originalName is read back from the field after setText, so isNameChanged
                    // compares against the same text the user sees.
                    findViewById<EditText>(R.id.timerEditName).setText(timerObject.displayName)
                    originalName = findViewById<EditText>(R.id.timerEditName).text.toString()

                    startHour = timerObject.startHour
                    startMinute = timerObject.startMinute
                    endHour = timerObject.endHour
                    endMinute = timerObject.endMinute

                    findViewById<TextView>(R.id.timerStartTime).text =
                        ByteUtils.formatTimeFromBytes(startHour, startMinute)
                    findViewById<TextView>(R.id.timerEndTime).text =
                        ByteUtils.formatTimeFromBytes(endHour, endMinute)
                    val values = timerObject.repeatCycle

                    // The checkboxes run from Sunday to Saturday, so index i matches bit i of the
                    // cycle byte.
                    val checkBoxes = arrayOf(findViewById<CheckBox>(R.id.timerEditSun),
                        findViewById<CheckBox>(R.id.timerEditMon),
                        findViewById<CheckBox>(R.id.timerEditTue),
                        findViewById<CheckBox>(R.id.timerEditWen),
                        findViewById<CheckBox>(R.id.timerEditThu),
                        findViewById<CheckBox>(R.id.timerEditFri),
                        findViewById<CheckBox>(R.id.timerEditSat))

                    // Box i is checked when testBit reports bit i of the stored cycle as set.
                    // These boxes are set before their listeners exist, so changed stays false.
                    for (i in 0..6) {
                        val bool = ByteUtils.testBit(values, i)
                        checkBoxes[i].isChecked = bool
                    }
                    // The mode switch shows the matching controls. For NO_REPEAT the day count
                    // field is also filled from repeatCycle here; for ONCE it is filled later in
                    // setupTextWatchers.
                    repeatType = timerObject.repeatType
                    when (repeatType) {
                        Timer2.NO_REPEAT -> {
                            setRepeatNever()
                            findViewById<EditText>(R.id.timerEditDayCount).setText(ByteUtils.unsignedByte(timerObject.repeatCycle).toString())
                        }
                        Timer2.REPEAT -> setRepeatWeekly()
                        Timer2.ONCE -> setRepeatDays()
                    }

                    // The snapshot sets are rebuilt here, so checkDevicesChanged compares against
                    // exactly the devices loaded.
                    startSendIds.clear()
                    finishSendIds.clear()
                    // Every timer returned for this name is expanded into its database rows, one
                    // per device, each with a start status and a finish status.
                    val timerCollection = manager2.getTimersByName(timerObject.name)
                    for (timerGw in timerCollection) {
                        for (devOnTimer in database.getTimersByFilter(timerGw)) {
                            val dev = database.getDeviceByIndex(devOnTimer.deviceDatabaseIndex)
                            if (dev != null) {

                                if (firstStatusSeen == 0) {
                                    // Reads the first row's finish fade field, bytes 6 and 7,
                                    // swapped before being passed to bytesToShort. Any nonzero value
                                    // turns the fade checkbox on.
                                    val fadeBytes = byteArrayOf(
                                        (devOnTimer.finishStatus[7].toInt() and 0xff).toByte(),
                                        (devOnTimer.finishStatus[6].toInt() and 0xff).toByte()
                                    )
                                    if (ByteUtils.bytesToShort(fadeBytes) != 0) {
                                        findViewById<CheckBox>(R.id.timerFadeInOutCheckbox).isChecked = true
                                    }
                                    firstStatusSeen = 1
                                }
                                // A row with an all-zero start status has no start action, so the
                                // device goes only into the finish map; the same applies to the
                                // finish side.
                                if (!isAllZero(devOnTimer.startStatus)) {
                                    // getTimerDeviceType picks the type code from both the device
                                    // type and this status, so one device can get different codes
                                    // for its start and finish entries.
                                    val sub = Timer2.TimerDevice(
                                        dev.deviceAddress,
                                        dev.endPoint,
                                        devOnTimer.deviceDatabaseIndex,
                                        dev.gatewayDatabaseIndex,
                                        dev.getDisplayName(this),
                                        dev.displayImageID,
                                        getTimerDeviceType(dev, devOnTimer.startStatus),
                                        dev.factoryID,
                                        dev.firmwareID,
                                        false
                                    )
                                    // The row's status array itself is assigned, not a copy, so
                                    // the in-place edits made at commit also reach this array.
                                    sub.state = devOnTimer.startStatus
                                    // The remote flag is taken from the timer, not the device;
                                    // remote entries are kept here but skipped at commit.
                                    sub.gatewayisRemote = timerGw.gatewayisRemote
                                    startSendMap[sub.id] = sub
                                    startSendIds.add(sub.id)
                                }
                                if (!isAllZero(devOnTimer.finishStatus)) {
                                    val sub = Timer2.TimerDevice(
                                        dev.deviceAddress,
                                        dev.endPoint,
                                        devOnTimer.deviceDatabaseIndex,
                                        dev.gatewayDatabaseIndex,
                                        dev.getDisplayName(this),
                                        dev.displayImageID,
                                        getTimerDeviceType(dev, devOnTimer.finishStatus),
                                        dev.factoryID,
                                        dev.firmwareID,
                                        false
                                    )
                                    sub.state = devOnTimer.finishStatus
                                    sub.gatewayisRemote = timerGw.gatewayisRemote
                                    finishSendMap[sub.id] = sub
                                    finishSendIds.add(sub.id)
                                }
                                logMessage("【数据库】记录 " + ByteUtils.bytesToStringWithoutNul(dev.deviceName))
                            } else {
                                logMessage("【数据库】记录出错")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides both the weekday controls and the day-count controls.
     */
    private fun setRepeatNever() {
        findViewById<TextView>(R.id.timerEditRepeatText).text = getString(R.string.repeatNone)
        findViewById<LinearLayout>(R.id.timerEditWeekdayPickLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.timerEditDayCountLayout).visibility = View.GONE
        findViewById<ImageView>(R.id.timerEditRepeatIcon).setImageResource(R.drawable.timer_repeat_once)
        repeatType = Timer2.NO_REPEAT
    }

    /**
     * Shows the weekday boxes, whose bits form the cycle at commit.
     */
    private fun setRepeatWeekly() {
        findViewById<LinearLayout>(R.id.timerEditWeekdayPickLayout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.timerEditDayCountLayout).visibility = View.GONE
        findViewById<TextView>(R.id.timerEditRepeatText).text = getString(R.string.repeatWeekly)
        findViewById<ImageView>(R.id.timerEditRepeatIcon).setImageResource(R.drawable.timer_repeat_week)
        repeatType = Timer2.REPEAT
    }

    /**
     * Shows the day-count field instead of the weekday boxes; the count is read at commit.
     */
    private fun setRepeatDays() {
        findViewById<LinearLayout>(R.id.timerEditWeekdayPickLayout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.timerEditDayCountLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.timerEditRepeatText).text = getString(R.string.repeatOnce)
        findViewById<ImageView>(R.id.timerEditRepeatIcon).setImageResource(R.drawable.timer_repeat_cycle)
        repeatType = Timer2.ONCE
    }

    /**
     * Also returns true for an empty array, since it has no nonzero byte.
     */
    private fun isAllZero(status: ByteArray): Boolean {
        for (b in status) {
            if (b != 0.toByte()) {
                return false
            }
        }
        return true
    }

    /**
     * Device types 4, 5, 12 and 13 map to separate codes depending on whether the status starts
     * with 42. Example: type 4 with status[0] of 42 gives 40001, otherwise 40002; type 5 without
     * 42 gives 1. All other types pass through unchanged.
     */
    private fun getTimerDeviceType(dev: Device, status: ByteArray): Int {
        return when (dev.deviceType) {
            4 -> if (status[0] == 42.toByte()) 40001 else 40002
            5 -> if (status[0] == 42.toByte()) 50001 else 1
            12 -> if (status[0] == 42.toByte()) 20001 else 20002
            13 -> if (status[0] == 42.toByte()) 30001 else 2
            else -> dev.deviceType
        }
    }

    /**
     * The base toast setup runs only when the device selection is unchanged; otherwise
     * checkDevicesChanged has already shown the exit confirmation.
     */
    override fun initToast() {
        if (!checkDevicesChanged()) {
            super.initToast()
        }
    }

    /**
     * Loading must come before setupClickListeners and setupTextWatchers, so the text and checkbox
     * values written while loading neither mark the timer changed nor mark the name edited.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadTimerFromIntent()

        setTitleByMode()
        setupClickListeners()
        setupTextWatchers()
    }

    private fun setupTextWatchers() {
        findViewById<EditText>(R.id.timerEditName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // String.toByteArray uses UTF-8, so a name of 9 three-byte characters (27 bytes)
                // already sets the flag even though it has only 9 characters.
                sending = s.toString().toByteArray().size > 24
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Any edit after the watcher is attached sets nameEdited, and it is never cleared;
                // a name edited back to its original value is caught by the text comparison in
                // isNameChanged.
                if (!nameEdited) {
                    nameEdited = true
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // In ONCE mode the day count is filled here. The day-count watcher from
        // setupClickListeners is already attached, so this also sets changed.
        if (editMode == 0 && repeatType == Timer2.ONCE) {
            findViewById<EditText>(R.id.timerEditDayCount).setText(ByteUtils.unsignedByte(timerObject.repeatCycle).toString())
        }
    }

    /**
     * Requires both a user edit and text that now differs from originalName.
     */
    private fun isNameChanged(): Boolean = nameEdited && originalName != findViewById<EditText>(R.id.timerEditName).text.toString()

    /**
     * Modes 0 and 1 only set the title; any other mode, including a missing extra, logs a message
     * and finishes.
     */
    private fun setTitleByMode() {
        when (editMode) {
            0 -> {
                setTitle(R.string.editTimer)
            }
            1 -> {
                setTitle(R.string.addTimer)
            }
            else -> {
                logMessage("未知操作")
                finish()
            }
        }
    }

    /**
     * Compares only the device selections with the loaded snapshots, start side first, then finish
     * side, and shows at most one confirmation. Times, name and repeat edits are not checked.
     * Returns true when a confirmation was shown.
     */
    private fun checkDevicesChanged(): Boolean {
        var back = false
        if (startSendMap.keys.size != startSendIds.size) {
            showExitConfirm()
            back = true;
        } else {
            for (key in startSendMap.keys) {
                if (!startSendIds.contains(key)) {
                    showExitConfirm()
                    back = true
                    break
                }
            }
        }
        if (!back) {
            if (finishSendMap.keys.size != finishSendIds.size) {
                showExitConfirm()
                back = true
            } else {
                for (key in finishSendMap.keys) {
                    if (!finishSendIds.contains(key)) {
                        showExitConfirm()
                        back = true
                        break
                    }
                }
            }
        }
        return back
    }

    /**
     * Closing the confirmation panel finishes the activity without sending anything.
     */
    private fun showExitConfirm() {
        val message = getString(R.string.exitWithoutSave)
        postConfirm(message, object : PanelLifecycle() {
            override fun onClose() {
                super.onClose()
                finish()
            }
        })
    }

    /**
     * When a confirmation is shown, the back press is consumed and the panel decides whether to
     * leave.
     */
    override fun onBackPressed() {
        if (checkDevicesChanged()) {
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The picker returns its whole selection as a HashMap, so the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == startPickRequestCode) {
            if (resultCode != RESULT_OK) {
                return
            }
            // A successful pick replaces the map, and changed is set even if the same devices come
            // back. A missing or wrongly typed extra is swallowed by the catch, which leaves the
            // map empty because it was cleared first.
            changed = true
            startSendMap.clear()
            try {
                val temp = data?.getSerializableExtra(TimerPickDeviceActivity.return_id) as HashMap<Long, Timer2.TimerDevice>
                startSendMap.putAll(temp)
                for (timerDevice in startSendMap.values) {
                    // The gateway indexes are added for the add-mode conflict checks.
                    gatewayIndexSet.add(timerDevice.gatewayDatabaseIndex)
                }
            } catch (ignore: Exception) {
            }
        } else if (requestCode == endPickRequestCode) {
            if (resultCode != RESULT_OK) {
                return
            }
            // The finish picker result is handled the same way, replacing finishSendMap.
            changed = true

            finishSendMap.clear()
            try {
                val temp = data?.getSerializableExtra(TimerPickDeviceActivity.return_id) as HashMap<Long, Timer2.TimerDevice>
                finishSendMap.putAll(temp)
                for (timerDevice in finishSendMap.values) {
                    gatewayIndexSet.add(timerDevice.gatewayDatabaseIndex)
                }
            } catch (ignore: Exception) {
            }
        }
    }
}
