/*
 * Creates a new gateway account or edits an existing one, depending on the integer extra
 * "diverType" (1 creates, 0 edits, -1 closes the screen). onCreate loads the account, sets up the
 * views for that mode, wires the buttons and then gathers the account's assigned devices into
 * accountDevices, along with a baseline set of their database indexes. The device list is replaced
 * when an ItemListMessage arrives from the device selection screen. Commit checks the name and
 * password, then groups the chosen devices that are not on remote gateways by gateway index and
 * sends packets to each gateway. Back navigation compares accountDevices with the baseline and
 * asks for confirmation when they differ.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.device.Gateway
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.collection.MultiValueMap
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.message.DeviceListMessage
import com.branotro.ilightsinv2.message.ItemListMessage
import com.branotro.ilightsinv2.command2.LoginPacket
import com.branotro.ilightsinv2.command2.PasswordChangePacket
import com.branotro.ilightsinv2.command2.SetAccountPacket
import com.branotro.ilightsinv2.command2.SingleBytePacket
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ListUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountEditActivity : BaseToolbarActivity() {

    /**
     * Set when a device selection result arrives. In edit mode it makes commit rebuild the
     * account's device assignment on each gateway instead of sending in-place name, password and
     * permission updates.
     */
    private var deviceGroupPicked: Boolean = false
    /**
     * True from the start in create mode, or after Set Password is tapped in edit mode. Decides
     * whether commit reads and checks the password fields and whether a new password is sent.
     */
    private var passwordEnabled: Boolean = false
    private var assignDeviceRequested: Boolean = false
    /**
     * Refreshed after every edit of the name field. When true, commit refuses to proceed, because
     * the name must fit the 24-byte field built at commit.
     */
    private var accountNameTooLong: Boolean = false
    /**
     * Also becomes true when setupViews fills the field with the stored name, because the watcher
     * is attached before that setText call. For that reason, isAccountNameChanged also compares
     * the text itself.
     */
    private var accountNameEdited: Boolean = false
    /**
     * Set by any toggle of the checkbox after setup, even one that restores the original state. In
     * edit mode without a new device selection, it triggers the permission update.
     */
    private var remoteSupportChanged: Boolean = false
    /**
     * Holds the chosen devices keyed by device database index. It is passed to the selection
     * screen and replaced wholesale by that screen's result.
     */
    private var accountDevices: java.util.HashMap<Int, AreaInfo.DeviceItem> = java.util.HashMap()
    private var operationType: Int = -1
    /**
     * Device indexes assigned when the screen opened. hasUnsavedChanges compares accountDevices
     * with this set.
     */
    private var originalDeviceIndexes = java.util.HashSet<Int>()
    /**
     * Stays empty in create mode. In edit mode it holds the name text as first shown in the field.
     */
    private var originalAccountName = ""
    /**
     * Assigned by initAccount whenever the activity does not finish there; onCreate stops before
     * any later step reads it.
     */
    private lateinit var account: Gateway

    /**
     * In edit mode, the account comes from the serialized Gateway extra "Account", and its
     * password is filled from myApplication by account number. In create mode, it starts as an
     * empty Gateway. Either missing input calls finish, which onCreate detects through
     * isFinishing.
     */
    private fun initAccount() {
        operationType = intent.getIntExtra(
            "diverType",
            -1
        )
        if (operationType == -1) {
            showShortToast("未知操作类型，正在退出")
            finish()
            return
        }
        if (operationType == 0) {
            if (!intent.hasExtra("Account")) {
                showShortToast("编辑但是却没有传值进来")
                finish()
                return
            }
            account = intent.getSerializableExtra("Account") as Gateway
            account.password = myApplication.getAccountPassword(account.num)
        } else {
            account = Gateway()
        }
    }

    /**
     * Only values 0 and 1 reach this point. Create mode also hides the delete button, since there
     * is nothing to delete yet.
     */
    private fun setupTitle() {
        val operationType = this.operationType
        if (operationType == 0) {
            setTitle(R.string.string_account_edit)
        } else if (operationType == 1) {
            setTitle(R.string.string_create_account)
            val accountEditDelete = findViewById<Button>(
                R.id.accountEditDelete
            )
            accountEditDelete.visibility = View.GONE
        }
    }

    private fun setupViews() {
        findViewById<EditText>(
            R.id.accountEditAccountEdit
        ).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // String.toByteArray defaults to UTF-8, so the limit counts bytes, not characters.
                // For example, "Kitchen" is 7 bytes and allowed, while nine CJK characters take 27
                // bytes and are refused.
                accountNameTooLong = s.toString().toByteArray().size > 24
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                if (!accountNameEdited) {
                    accountNameEdited = true
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // In create mode, both password fields are shown at once and the Set Password button is
        // hidden, because a new account needs a password.
        if (operationType == 1) {
            passwordEnabled = true
            val accountEditPasswordEdit = findViewById<EditText>(
                R.id.accountEditPasswordEdit
            )
            accountEditPasswordEdit.visibility = View.VISIBLE
            val accountEditPasswordAgainEdit = findViewById<EditText>(
                R.id.accountEditPasswordAgainEdit
            )
            accountEditPasswordAgainEdit.visibility = View.VISIBLE
            val accountEditSetPassword = findViewById<Button>(
                R.id.accountEditSetPassword
            )
            accountEditSetPassword.visibility = View.GONE
            enableCreateButtons()
        } else if (operationType == 0) {
            // In edit mode, the password fields stay hidden until Set Password is tapped. The
            // stored password is used otherwise.
            passwordEnabled = false
            val accountEditAccountEdit = findViewById<EditText>(
                R.id.accountEditAccountEdit
            )
            accountEditAccountEdit.setText(ByteUtils.trimNul(account.getNameStr()))
            // Read back from the field after setText, so that later comparisons use exactly the
            // text form the field produces.
            originalAccountName = findViewById<EditText>(
                R.id.accountEditAccountEdit
            ).text.toString()
            val accountEditPasswordEdit2 = findViewById<EditText>(
                R.id.accountEditPasswordEdit
            )
            accountEditPasswordEdit2.visibility = View.GONE
            val accountEditPasswordAgainEdit = findViewById<EditText>(
                R.id.accountEditPasswordAgainEdit
            )
            accountEditPasswordAgainEdit.visibility = View.GONE
            val accountEditSetPassword = findViewById<Button>(
                R.id.accountEditSetPassword
            )
            accountEditSetPassword.visibility = View.VISIBLE
            val remoteSupportCb = findViewById<CheckBox>(
                R.id.accountEditRemoteSupportCheckBox
            )
            // Bit 0 of permission is the remote support flag, per computePermission. For example,
            // permission 3 gives 3 and 1 = 1, so the box is checked; permission 2 leaves it
            // unchecked.
            remoteSupportCb.isChecked = (account.permission.toInt() and 0b00000001) == 1
            enableEditButtons()
        }
        // Tapping the surrounding layout clicks the checkbox, so the change listener below still
        // records the toggle.
        findViewById<FrameLayout>(
            R.id.accountEditRemoteSupportLayout
        ).setOnClickListener {
                        findViewById<CheckBox>(
                R.id.accountEditRemoteSupportCheckBox
            ).performClick()
        }
        // Registered after the initial isChecked assignment, so loading the stored permission does
        // not count as a change.
        findViewById<CheckBox>(
            R.id.accountEditRemoteSupportCheckBox
        ).setOnCheckedChangeListener { _, _ ->
            remoteSupportChanged = true
        }
    }

    /**
     * Both conditions are needed. For example, typing a name and then restoring the original one
     * counts as unchanged.
     */
    private fun isAccountNameChanged(): Boolean {
        return accountNameEdited && originalAccountName != findViewById<EditText>(
            R.id.accountEditAccountEdit
        ).text.toString()
    }

    private fun loadAccountDevices() {
        // Only the map is cleared here. originalDeviceIndexes keeps its entries, and this method
        // runs once, from onCreate.
        accountDevices.clear()

        val accounts = manager2
            .getAccountsByName(account.name)
        // Every device of every account that carries this account name is marked as chosen. Its
        // index is recorded as the baseline used by hasUnsavedChanges.
        accounts.forEach { copy ->
            database.getAccountDevices(copy).forEach { areaDevice ->
                val d = database
                    .getDeviceByIndex(areaDevice.deviceDatabaseIndex)
                if (d != null) {
                    val item = AreaInfo.DeviceItem()
                    item.address = d.getDeviceAddress()
                    item.endPoint = d.getEndPoint()
                    item.gatewaydbindex = d.getGatewayDatabaseIndex()
                    item.devciedbindex = d.getDatabaseIndex()
                    item.name = d.getDisplayName(this)
                    item.ImageId = d.getDisplayImageID()
                    item.type = d.getDeviceType()
                    item.isChoose = true
                    item.gatewayisRemote = copy.gatewayisRemote
                    // A device that appears in several accounts is stored once, keyed by its
                    // database index; the last account wins for gatewayisRemote.
                    accountDevices[item.devciedbindex] = item
                    originalDeviceIndexes.add(item.devciedbindex)
                }
            }
        }
    }

    /**
     * The order matters: account must exist before setupViews reads it. loadAccountDevices runs
     * last so that the baseline reflects the stored assignment before any user edit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initAccount()
        if (isFinishing) return
        setupViews()
        setupButtonListeners()
        setupTitle()
        initHook()
        loadAccountDevices()
    }

    fun currentOperationType(): Int {
        return operationType
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * When devices differ, hasUnsavedChanges has already opened the confirm dialog, so back is
     * swallowed here. Closing the dialog finishes the activity.
     */
    override fun onBackPressed() {
        if (!hasUnsavedChanges()) {
            super.onBackPressed()
        }
    }

    /**
     * Gated the same way as back navigation: the base behaviour runs only when the device
     * selection is unchanged.
     */
    override fun initToast() {
        if (!hasUnsavedChanges()) {
            super.initToast()
        }
    }

    /**
     * Only device indexes are compared; edits to the name, password or permission are not
     * considered here. Example: baseline {3, 5} and current {3, 7} have equal sizes, but 7 is not
     * in the baseline, so the dialog is shown and true is returned. The dialog is opened as a side
     * effect.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (accountDevices.keys.size != originalDeviceIndexes.size) {
            showExitConfirm()
            return true
        }
        var hasChanges = false
        accountDevices.keys.forEach { deviceIndex ->
            if (!originalDeviceIndexes.contains(deviceIndex)) {
                showExitConfirm()
                hasChanges = true
            }
        }
        return hasChanges
    }

    /**
     * Closing the dialog finishes the activity, which discards the unsaved selection.
     */
    private fun showExitConfirm() {
        val str = getString(R.string.exitWithoutSave)
        showMessageDialog(
            str,
            (
                    object : PanelLifecycle() {
                        override fun onClose() {
                            super.onClose()
                            finish()
                        }
                    }
                    )
        )
    }

    /**
     * Enables commit and device assignment at full opacity, with the commit label.
     * enableCreateButtons does the same for create mode.
     */
    private fun enableEditButtons() {
        var b = findViewById<Button>(
            R.id.accountEditCommit
        )
        b.isEnabled = true
        b = findViewById(R.id.accountEditCommit)
        b.alpha = 1.0f
        b = findViewById(R.id.accountEditCommit)
        b.text = getString(R.string.string_commit)
        b = findViewById(R.id.accountEditAssignDevice)
        b.isEnabled = true
        b = findViewById(R.id.accountEditAssignDevice)
        b.alpha = 1.0f
    }

    private fun enableCreateButtons() {
        var b = findViewById<Button>(
            R.id.accountEditCommit
        )
        b.isEnabled = true
        b = findViewById(R.id.accountEditCommit)
        b.alpha = 1.0f
        b = findViewById(R.id.accountEditCommit)
        b.text = getString(R.string.string_commit)
        b = findViewById(R.id.accountEditAssignDevice)
        b.isEnabled = true
        b = findViewById(R.id.accountEditAssignDevice)
        b.alpha = 1.0f
    }

    /**
     * Assign Device hands the current device map to DeviceGroupSelectActivity, whose result comes
     * back through onPickBackDeviceGroupSelectEvent. Set Password hides itself and reveals the
     * password fields; once passwordEnabled is set, commit reads them.
     */
    private fun setupButtonListeners() {
        findViewById<Button>(
            R.id.accountEditAssignDevice
        ).setOnClickListener { view ->
                        val intent = Intent(
                this@AccountEditActivity,
                DeviceGroupSelectActivity::class.java
            )
            intent
                .putExtra("AccountDevice", accountDevices)
            startActivity(intent)
            assignDeviceRequested = true
        }
        findViewById<Button>(
            R.id.accountEditSetPassword
        ).setOnClickListener { view ->
                        passwordEnabled = true
            view.visibility = View.GONE
            val accountEditPasswordEdit = findViewById<EditText>(
                R.id.accountEditPasswordEdit
            )
            accountEditPasswordEdit.visibility = View.VISIBLE
            val accountEditPasswordAgainEdit = findViewById<EditText>(
                R.id.accountEditPasswordAgainEdit
            )
            accountEditPasswordAgainEdit.visibility = View.VISIBLE
        }
        findViewById<Button>(
            R.id.accountEditCommit
        ).setOnClickListener(CommitClickListener())
    }

    /**
     * After the base handling, a "Logout" command closes this screen.
     */
    override fun handleCommand(command: String) {
        super.handleCommand(command)
        when (command) {
            "Logout" -> finish()
        }
    }

    private fun initHook() {}

    /**
     * Reads the checkbox each time it is called and changes only bit 0, leaving other bits as
     * stored. Example: permission 6 with the box checked gives 7; permission 7 with it unchecked
     * gives 6.
     */
    private fun computePermission(): Byte {
        // remote support
        val remoteSupportCb =
            findViewById<CheckBox>(R.id.accountEditRemoteSupportCheckBox)
        val px =
            if (remoteSupportCb.isChecked) account.permission.toInt() or 0b00000001 else account.permission.toInt() and 0b11111110
        return px.toByte()
    }

    override fun getLayoutResId(): Int = R.layout.account_edit

    /**
     * Subscribed on the main thread with an empty body, so a DeviceListMessage has no effect on
     * this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubAccountAssignedDeviceBackEvent(event: DeviceListMessage) {
    }

    /**
     * Uses EventBus's default POSTING mode, so it runs on the posting thread. The picked items
     * replace the whole map, and setting deviceGroupPicked routes an edit-mode commit to the
     * reassignment branch.
     */
    @Subscribe
    fun onPickBackDeviceGroupSelectEvent(event: ItemListMessage) {
        showShortToast("收到帐号设置的回调了")
        deviceGroupPicked = true
        accountDevices.clear()
        accountDevices.putAll(
            event.itemList
        )
    }

    // validates the input and sends the account settings to the gateways
    private inner class CommitClickListener : View.OnClickListener {
        /**
         * Checks run in order (name length, empty name, reserved name, device count, password),
         * and each failure returns with the screen still open. Only the finish at the end closes
         * it.
         */
        override fun onClick(view: View) {
            if (accountNameTooLong) {
                showToastByResOnUi(R.string.string_account_name_too_long)
                return
            }
            val accountName = ByteUtils.trimNul(
                findViewById<EditText>(
                    R.id.accountEditAccountEdit
                ).text.toString()
            )
            // The comparison is exact, so only the name spelled "Admin" is refused as reserved.
            if (accountName == "") {
                updateToastShort(getString(R.string.pleaseEnterAccountName))
                return
            } else if (accountName == "Admin") {
                showToastByResOnUi(R.string.creating_admin_account_error)
                return
            }
            // This check sees remote-gateway devices as well. They are filtered out later, so a
            // selection made only of remote devices passes here but yields no gateway to send to.
            if (accountDevices
                    .isEmpty()
            ) {
                showToastByResOnUi(R.string.string_must_assign_atleast_one_device)
                return
            }
            val accountPwdS: ByteArray
            // The typed password is trimmed, NUL-trimmed and converted with length 16. Without a
            // new password, the stored one from initAccount is kept.
            accountPwdS = if (passwordEnabled) {
                ByteUtils.stringToBytes(
                    ByteUtils.trimNul(
                        findViewById<EditText>(
                            R.id.accountEditPasswordEdit
                        )
                            .text
                            .toString()
                            .trim()
                    ),
                    16
                )
            } else {
                account.password
            }
            val accountPasswordAgain = ByteUtils.trimNul(
                findViewById<EditText>(
                    R.id.accountEditPasswordAgainEdit
                ).text.toString()
            )
            // These checks apply only when a password is entered. The confirmation is converted
            // the same way, and the two byte arrays must match in content.
            if (passwordEnabled) {
                if (accountPwdS.isEmpty()) {
                    updateToastShort(getString(R.string.pleaseEnterPassword))
                    return
                }
                if (accountPasswordAgain == "") {
                    updateToastShort(getString(R.string.pleaseEnterPasswordAgain))
                    return
                }
                if (!accountPwdS.contentEquals(ByteUtils.stringToBytes(accountPasswordAgain, 16))) {
                    updateToastShort(getString(R.string.theTwoPasswordIsDifferent))
                    return
                }
            }

            // Converted with length 24, matching the byte limit enforced while typing.
            val accountNameB = ByteUtils.stringToBytes(accountName, 24)
            val configs: java.util.HashMap<Int, GatewayConfig> = java.util.HashMap()
            // deviceMap is a copy, so removing remote devices leaves accountDevices unchanged.
            // Example: devices 3 and 5 on gateway 1 and device 8 on remote gateway 2 give
            // dbIndex2KeyMap {1: [3, 5]} and deviceMap {3, 5}.
            val dbIndex2KeyMap = MultiValueMap<Int, Int>()
            val deviceMap = java.util.HashMap<Int, AreaInfo.DeviceItem>()
            deviceMap.putAll(accountDevices)
            val deviceMapIter = deviceMap.values.iterator()
            while (deviceMapIter.hasNext()) {
                val devItem = deviceMapIter.next()
                if (devItem.gatewayisRemote) {
                    deviceMapIter.remove()
                } else {
                    dbIndex2KeyMap.put(
                        devItem.gatewaydbindex,
                        devItem.devciedbindex
                    )
                }
            }
            // Create branch: the name must be unused, every gateway index must resolve to a
            // config, and then each gateway gets its own account number and its devices.
            if (currentOperationType() == 1) {
                val gateways = manager2
                    .getAccountsByName(accountNameB)
                // Creating an account fails if any account already uses the padded 24-byte name. The
                // same message string as the Admin case is shown.
                if (gateways
                        .iterator()
                        .hasNext()
                ) {
                    showToastByResOnUi(R.string.creating_admin_account_error)
                    return
                }
                // The return inside forEach leaves onClick, so one unknown gateway index stops the
                // commit before any packet is sent.
                dbIndex2KeyMap.keys().forEach { dbindex ->
                    val cl = database
                        .getGatewayByIndex(dbindex)
                    if (cl == null) {
                        showToastByResOnUi(R.string.err_device_not_exist)
                        return
                    } else {
                        configs[dbindex] = cl
                    }
                }
                // Here return@forEachEntry skips only the current gateway; the others are still
                // processed and the activity still finishes.
                dbIndex2KeyMap.forEachEntry { key, deviceKeyList ->
                    val connection = manager2.getGateway(
                        configs[key]?.macAddress ?: ByteBuffers.emptyBytes
                    )
                    if (connection == null) {
                        showToastByResOnUi(R.string.err_gateway_not_exist)
                        return@forEachEntry
                    }
                    val packets = ArrayList<NamedPacket>()

                    deviceKeyList.forEach { rawkey ->
                        val item = deviceMap[rawkey]
                        if (item != null) {
                            packets.add(
                                NamedPacket(item.address, item.endPoint)
                            )
                        }
                    }

                    if (packets.size > 0) {
                        // The number is taken per gateway from the database. The values 0 and 1
                        // are refused, and the message names that gateway's accountName.
                        val accountNumToCreate: Byte = database.nextAccountNum(
                            connection.gatewayDatabaseIndex
                        )
                        if (accountNumToCreate == 0.toByte()
                            || accountNumToCreate == 1.toByte()
                        ) {
                            val ms = getString(R.string.string_command_credit_score_due)
                            val msg = String.format(ms, String(connection.accountName, Charsets.UTF_8), getString(R.string.string_account))
                            updateToastShort(msg)
                            return@forEachEntry
                        }
                        connection.isPaused = true

                        // Each chunk from splitIntoChunks(70, …) becomes one SetAccountPacket. The
                        // packet carries the overall device count as two bytes, a sequence number
                        // starting at 1, and its own size. For example, if 150 devices split into
                        // lists of 70, 70 and 10, the packets are numbered 1 to 3 and each says
                        // 150.
                        var maxCommit = 1
                        val packetsIterator =
                            ListUtils.splitIntoChunks(70, packets)

                        packetsIterator.forEach { sendList ->
                            connection.sendPacket(
                                SetAccountPacket.FACTORY.create(
                                    connection,
                                    accountNumToCreate,
                                    accountNameB,
                                    accountPwdS,
                                    computePermission(),
                                    ByteUtils.shortToBytes(packets.size),
                                    maxCommit.toByte(),
                                    sendList.size.toByte(),
                                    sendList
                                )
                            )
                            maxCommit++
                        }
                    }
                }
            } else if (currentOperationType() == 0) {
                // sends the account with its assigned devices of this gateway
                fun sendConnection(accountNumFreeToUse: Byte, connection: GatewayConnection) {
                    // Only devices grouped under this gateway's database index are packed; devices
                    // of other gateways are sent by their own call.
                    val packets = ArrayList<NamedPacket>()

                    dbIndex2KeyMap.get(connection.gatewayDatabaseIndex)?.forEach { rawkey ->
                        val item = deviceMap[rawkey]
                        if (item != null) {
                            packets.add(
                                NamedPacket(item.address, item.endPoint)
                            )
                        }
                    }

                    // When no new password was entered, the password the gateway already stores
                    // for this account is reused. If it has none, the password another gateway
                    // keeps for the account is sent.
                    val password = (
                        if (passwordEnabled) accountPwdS
                        else connection.getPasswordFor(account.name)
                            ?: manager2.getAccountsByName(account.name, true).firstNotNullOfOrNull {
                                manager2.getGatewayByIndex(it.gatewayDatabaseIndex)
                                    ?.getPasswordFor(account.name)
                            }
                            ?: accountPwdS
                        )

                    // Chunking and numbering follow the create branch, but use the given account
                    // number and the password chosen above.
                    connection.isPaused = true

                    var maxCommit = 1
                    val packetsIterator =
                        ListUtils.splitIntoChunks(70, packets)

                    packetsIterator.forEach { sendList ->
                        connection.sendPacket(
                            SetAccountPacket.FACTORY.create(
                                connection,
                                accountNumFreeToUse,
                                accountNameB,
                                password,
                                computePermission(),
                                ByteUtils.shortToBytes(packets.size),
                                maxCommit.toByte(),
                                sendList.size.toByte(),
                                sendList
                            )
                        )
                        maxCommit++
                    }
                }

                // account name was changed
                if (isAccountNameChanged()) {
                    val gateways = manager2
                        .getAccountsByName(accountNameB)
                    if (gateways
                            .iterator()
                            .hasNext()
                    ) {
                        showToastByResOnUi(R.string.creating_admin_account_error)
                        return
                    }
                }

                // Reassignment: the name and permission travel inside each SetAccountPacket, so no
                // separate name or permission packets are needed here.
                if (deviceGroupPicked) {

                    // Maps each gateway that currently holds an account with the old name to that
                    // account's number on the gateway.
                    val currentGatewayIndex2NumMap = java.util.HashMap<Int, Byte>()
                    val gateways = manager2
                        .getAccountsByName(
                            account.name,
                            true
                        )
                    gateways.forEach { c ->
                        currentGatewayIndex2NumMap[c.gatewayDatabaseIndex] =
                            c.num
                    }
                    // Gateways that hold at least one chosen non-remote device.
                    val selectedGatewayIndexes2Set = java.util.HashSet<Int>()
                    deviceMap.values.forEach { i ->
                        selectedGatewayIndexes2Set
                            .add(i.gatewaydbindex)
                    }

                    // Shared by both loops. Example: current {1: 4, 2: 6} with selected {2, 3}
                    // sends a SingleBytePacket with 4 to gateway 1, resends number 6 to gateway 2,
                    // and asks nextAccountNum for a fresh number on gateway 3.
                    var accountNumFreeToUse: Byte = 0
                    currentGatewayIndex2NumMap.keys.forEach { index ->
                        accountNumFreeToUse = currentGatewayIndex2NumMap[index] ?: 0.toByte()
                        if (!selectedGatewayIndexes2Set.contains(index)) {
                            // gateway is no longer among the selected ones
                            val connection = manager2.getGatewayByIndex(index)
                            if (connection != null) {
                                connection.sendPacket(
                                    SingleBytePacket.FACTORY.create(
                                        connection,
                                        accountNumFreeToUse
                                    )
                                )
                            } else {
                                showToastByResOnUi(R.string.err_gateway_not_exist)
                            }
                        } else {
                            val connection = manager2.getGatewayByIndex(index)
                            if (connection != null) {
                                connection.isPaused = true
                                sendConnection(accountNumFreeToUse, connection)
                            } else {
                                showToastByResOnUi(R.string.err_gateway_not_exist)
                            }
                        }
                    }
                    // find the gateways in selectedGatewayIndexes but
                    // not in currentGatewayIndex2NumMap
                    selectedGatewayIndexes2Set.forEach { index ->
                        if (!currentGatewayIndex2NumMap
                                .keys.contains(index)
                        ) {
                            val connection = manager2
                                .getGatewayByIndex(index)
                            if (connection != null) {
                                accountNumFreeToUse = database
                                    .nextAccountNum(
                                        connection
                                            .gatewayDatabaseIndex
                                    )
                                // Byte is signed, so this refuses 0, 1 and every negative value.
                                // Such a gateway gets only the message, and the loop moves on.
                                if (accountNumFreeToUse <= 1) {
                                    val ms = getString(R.string.string_command_credit_score_due)
                                    val msg = String.format(ms, String(connection.accountName, Charsets.UTF_8), getString(R.string.string_account))
                                    updateToastShort(msg)
                                } else {
                                    connection.isPaused = true
                                    sendConnection(accountNumFreeToUse, connection)
                                }
                            } else {
                                showToastByResOnUi(R.string.err_gateway_not_exist)
                            }
                        }
                    }
                } else {
                    // Without a new device selection, existing accounts are updated in place on
                    // every gateway holding the old name: permission first, then name, then
                    // password. Each uses the account number stored on that gateway.
                    if (remoteSupportChanged) {
                        val gateways = manager2
                            .getAccountsByName(
                                account.name,
                                true
                            )
                        gateways.forEach { c ->
                            val connection = manager2
                                .getGatewayByIndex(c.gatewayDatabaseIndex)
                            if (connection != null) {
                                val permission = computePermission()
                                connection.sendPacket(
                                    LoginPacket.FACTORY.create(
                                        connection,
                                        c.num,
                                        permission
                                    )
                                )
                            } else {
                                showToastByResOnUi(R.string.err_gateway_not_exist)
                            }
                        }
                    }

                    // account name was changed need to send account name
                    // packet
                    if (isAccountNameChanged()) {
                        // The lookup still uses account.name, which is never changed on this
                        // screen, so it finds the same accounts as the permission step.
                        val gateways = manager2
                            .getAccountsByName(
                                account.name,
                                true
                            )
                        gateways.forEach { c ->
                            val connection = manager2
                                .getGatewayByIndex(c.gatewayDatabaseIndex)
                            if (connection != null) {
                                connection.sendPacket(
                                    SetAccountPacket.FACTORY.createNameChange(
                                        connection,
                                        c.num,
                                        accountNameB
                                    )
                                )
                            } else {
                                showToastByResOnUi(R.string.err_gateway_not_exist)
                            }
                        }
                    }

                    // password was changed need to send password change
                    // packet
                    if (passwordEnabled) {
                        val gateways = manager2
                            .getAccountsByName(
                                account.name,
                                true
                            )
                        gateways.forEach { c ->
                            val connection = manager2
                                .getGatewayByIndex(c.gatewayDatabaseIndex)
                            if (connection != null) {
                                connection.sendPacket(
                                    PasswordChangePacket.FACTORY.createPasswordChange(
                                        connection,
                                        c.num,
                                        accountPwdS
                                    )
                                )
                            } else {
                                showToastByResOnUi(R.string.err_gateway_not_exist)
                            }
                        }
                    }
                }
            }

            // Reached after all sends, even when some gateways were skipped with a toast; only the
            // earlier returns keep the screen open.
            finish()
        }
    }
}
