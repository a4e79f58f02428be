/*
 * Keeps the app's local SQLite store of gateways, accounts, devices, groups, areas, scenes,
 * schedules and bindings, and converts its rows to and from the model objects. Construction copies
 * a bundled database file out of the assets when none exists yet, then opens it read-write in db,
 * which every method uses directly. Reads go through queryAll or queryAny, which turn QueryData
 * pairs into an equality WHERE clause, and the parse functions and Cursor extensions map each row
 * by column name. Writes go through insertRow, updateRows and deleteRows. Rows refer to each other
 * through integer index columns such as GatewayInfoIndex and AccountInfoIndex, and the next*Num
 * helpers hand out the lowest free number within a gateway or account.
 */
package com.branotro.ilightsinv2.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.data.DataRecords.AccountDeviceRecord
import com.branotro.ilightsinv2.data.DataRecords.AreaDeviceRecord
import com.branotro.ilightsinv2.data.DataRecords.BindPair
import com.branotro.ilightsinv2.data.DataRecords.GroupMember
import com.branotro.ilightsinv2.data.DataRecords.SceneDeviceEntry
import com.branotro.ilightsinv2.data.DataRecords.TimerStatusRecord
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.Gateway
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Arrays

/**
 * The application context goes to SQLiteOpenHelper, but the methods below never call
 * getWritableDatabase or getReadableDatabase. They work on the handle opened in init, so the
 * version argument only reaches the base class.
 */
class DatabaseHelper(context: Context, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context.applicationContext, "iLightsInPro.db", factory, version) {

    /**
     * Set at the end of init, before any method can run. All the insert, update, delete and query
     * helpers in this class use this handle.
     */
    var db: SQLiteDatabase

    init {
        // Resolves the path in the app's private database folder. The file may not exist yet, for
        // example on a first start or after the app data was cleared.
        val databaseFile: File = context.getDatabasePath("iLightsInPro.db")
        log("databaseFile " + databaseFile.path)
        // An existing file is kept as it is, so user data survives restarts. The asset copy only
        // runs when the file is missing.
        if (databaseFile.exists()) {
            log("数据库文件已存在")
        } else {
            // first start: copy the bundled database out of the assets
            log("数据库文件不存在！！！")
            // The asset must ship under exactly this name. If it is missing, open throws and
            // construction of the helper fails.
            val databaseInput: InputStream =
                context.assets.open("iLightsInPro.db")
            // On a fresh install the databases folder may not exist yet, and the FileOutputStream
            // below would fail without it.
            val databaseExist: File? = databaseFile.parentFile
            if (databaseExist != null) {
                databaseExist.mkdirs()
            }
            // Creates an empty file that the stream then fills with the asset's bytes.
            databaseFile.createNewFile()
            val databaseOutput = FileOutputStream(databaseFile)
            var buffer = ByteArray(4096)
            for (i in buffer.indices) {
                buffer[i] = 0
            }
            var len = 0
            // The write happens before the read, so each chunk is written on the next pass. Trace:
            // len starts at 0, so nothing is written. A read returns 4096, the next pass writes
            // 4096 bytes, a read returns 100, the next pass writes 100, and a read returns -1,
            // which ends the loop before any further write.
            while (len != -1) {
                databaseOutput.write(buffer, 0, len)
                len = databaseInput.read(buffer)
            }
            log("拷贝完毕")
        }
        // Opens the file by path with OPEN_READWRITE. Opening it this way does not run the
        // onCreate or onUpgrade callbacks, so the schema is whatever the file already holds.
        db = SQLiteDatabase.openDatabase(
            databaseFile.absolutePath,
            null,
            SQLiteDatabase.OPEN_READWRITE
        )
    }

    /**
     * One shared instance that getDeviceOrPlaceholder returns for every missing device. A caller
     * that changes its fields changes what later misses receive. Property initialisers run in
     * declaration order, so it is built after db is opened.
     */
    private val placeholderDevice: Device = Device()

    /**
     * Every message goes out at info level under one fixed tag, so filtering on that tag shows all
     * database activity from this class.
     */
    fun log(content: String) {
        Log.i("【数据库】", content)
    }

    /**
     * Left empty because the tables come from the bundled file copied in init, not from SQL run
     * here.
     */
    override fun onCreate(db: SQLiteDatabase) {
    }

    /**
     * Left empty. With the database opened directly in init, raising the version passed to the
     * constructor does not migrate the schema by itself.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Returns the scenes whose rows match both the gateway index and the account index. The list
     * is empty when nothing matches or the cursor is null.
     */
    fun getSceneListByAccount(gatewayIndex: Int, accountDevIndex: Int): ArrayList<Scene> {
        var list = ArrayList<Scene>()
        queryAll("SceneInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex), QueryData("AccountInfoIndex", accountDevIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseScene(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Runs the same two-key query as getSceneListByAccount and returns the same rows.
     * findSceneByName reads its candidates from here.
     */
    fun getSceneListByGateway(gatewayIndex: Int, accountDevIndex: Int): ArrayList<Scene> {
        var list = ArrayList<Scene>()
        queryAll("SceneInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex), QueryData("AccountInfoIndex", accountDevIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseScene(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Loads the areas stored under one gateway and one account, in the order the cursor yields
     * them. findAreaByTwoKeys, hasArea and findAreaByName all scan this list.
     */
    fun getAreaList(gatewayDevIndex: Int, accountDevIndex: Int): ArrayList<AreaInfo> {
        var list = ArrayList<AreaInfo>()
        queryAll("AreaInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayDevIndex), QueryData("AccountInfoIndex", accountDevIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseArea(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Loads the schedules for one gateway and account pair. getNextTimerNum and findTimerByName
     * work on this list.
     */
    fun getScheduleList(gatewayDevIndex: Int, accountDevIndex: Int): ArrayList<Timer2> {
        var list = ArrayList<Timer2>()
        queryAll("ScheduleInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayDevIndex), QueryData("AccountInfoIndex", accountDevIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseTimer(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Looks an area up by its row key AreaInfoIndex and returns only its AreaTempC blob. If
     * several rows matched, the last one read wins. The result is null when no row matches.
     */
    fun getAreaParams3(areaDevIndex: Int): ByteArray? {
        var params3: ByteArray? = null

        // The loop parses the whole area just to read params3, so every column parseArea reads
        // must exist in AreaInfoTable.
        queryAll("AreaInfoTable", null, null, QueryData("AreaInfoIndex", areaDevIndex))?.let {
            while (it.moveToNext()) {
                params3 = parseArea(it).params3
            }
            it.close()
        }

        return params3
    }

    /**
     * Same lookup as getDeviceByIndex, but it never returns null. A missing row yields the shared
     * placeholderDevice, so callers cannot tell a miss from a real device by null checks.
     */
    fun getDeviceOrPlaceholder(devId: Int): Device {
        var device: Device? = null
        val cursor = queryAll("DeviceInfoTable", null, null, QueryData("DeviceInfoIndex", devId))
        if (cursor != null) {
            if (cursor.moveToNext()) {
                device = cursor.getDeviceGroup()
            }
            cursor.close()
        }

        return device ?: placeholderDevice
    }

    /**
     * Accounts are modelled as Gateway objects built by parseAccount. The result holds every
     * account row stored under the given gateway index.
     */
    fun getAccountList(gatewayDevIndex: Int): ArrayList<Gateway> {
        var list = ArrayList<Gateway>()

        queryAll("AccountInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayDevIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseAccount(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Byte-typed fields go through getByte, which truncates the stored integer. A stored 200
     * becomes -56. The name and AreaTempC come back as raw blobs.
     */
    private fun parseArea(cursor: Cursor): AreaInfo {
        var areaInfo = AreaInfo()
        areaInfo.databaseIndex = cursor.getInt("AreaInfoIndex")
        areaInfo.accountDatabaseIndex = cursor.getInt("AccountInfoIndex")
        areaInfo.areaNum = cursor.getByte("AreaInGatewayIndex")
        areaInfo.gatewayDatabaseIndex = cursor.getInt("GatewayInfoIndex")
        areaInfo.areaName = cursor.getByteArray("AreaName")
        areaInfo.params1 = cursor.getByte("AreaTempA")
        areaInfo.params2 = cursor.getByte("AreaTempB")
        areaInfo.params3 = cursor.getByteArray("AreaTempC")
        return areaInfo
    }

    /**
     * Same query as getAreaList. The accountNum argument is matched against the AccountInfoIndex
     * column, just like accountDevIndex there. nextAreaNum builds its taken set from this list.
     */
    fun getAreasOfAccount(gatewayIndex: Int, accountNum: Int): ArrayList<AreaInfo> {
        val list = ArrayList<AreaInfo>()
        queryAll("AreaInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex), QueryData("AccountInfoIndex", accountNum))?.let {
            while (it.moveToNext()) {
                list.add(parseArea(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Same query as getSceneListByAccount. Its accountNum argument is matched against
     * AccountInfoIndex. nextSceneNum reads existing scene numbers from here.
     */
    fun getScenesOfAccount(gatewayIndex: Int, accountNum: Int): ArrayList<Scene> {
        val list = ArrayList<Scene>()
        queryAll("SceneInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex), QueryData("AccountInfoIndex", accountNum))?.let {
            while (it.moveToNext()) {
                list.add(parseScene(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Builds "k1 = ? and k2 = ?" with one string argument per pair, in order. With no pairs the
     * where clause is empty, and SQLiteDatabase.update then changes every row of the table. Every
     * caller in this class passes at least one pair.
     */
    private fun updateRows(table: String, contentValues: ContentValues, vararg datas: QueryData) {
        var sql = StringBuilder("")
        var args = ArrayList<String>()
        if (datas.isNotEmpty()) {
            var isFirst = true
            for (data in datas) {
                if (isFirst) {
                    sql.append(data.key + " = ?")
                    isFirst = false
                } else {
                    sql.append(" and " + data.key + " = ?")
                }
                // Each value is bound as its toString form. A Byte 0xFF therefore binds as "-1",
                // matching what ContentValues.put stored for that Byte.
                args.add(data.value.toString())
            }
        }
        db.update(table, contentValues, sql.toString(), args.toTypedArray())
    }

    /**
     * Builds the same AND-joined equality clause as updateRows. An empty clause would make
     * SQLiteDatabase.delete remove every row, so the pairs decide how much is removed.
     */
    private fun deleteRows(table: String, vararg datas: QueryData) {
        var sql = StringBuilder("")
        var args = ArrayList<String>()
        if (datas.isNotEmpty()) {
            var isFirst = true
            for (data in datas) {
                if (isFirst) {
                    sql.append(data.key + " = ?")
                    isFirst = false
                } else {
                    sql.append(" and " + data.key + " = ?")
                }
                args.add(data.value.toString())
            }
        }
        db.delete(table, sql.toString(), args.toTypedArray())
    }

    /**
     * Thin wrapper over insert. The row id that insert returns is discarded, so callers that need
     * the new row's index read it back with a query, as addAccount does.
     */
    private fun insertRow(table: String, contentValues: ContentValues, nullColumnHack: String? = null) {
        db.insert(table, nullColumnHack, contentValues)
    }

    /**
     * The shared reader behind queryAll and queryAny. isAnd chooses whether the equality tests are
     * joined with "and" or "or". Example: two pairs DeviceInfoIndex=5 and DeviceInfoIndex2=5 with
     * isAnd false give "DeviceInfoIndex = ? or DeviceInfoIndex2 = ?" with arguments ["5", "5"].
     */
    private fun queryTable(table: String, isAnd: Boolean, columns: Array<String>?, orderBy: String?, datas: Array<out QueryData>): Cursor? {
        var sql = StringBuilder("")
        var args = ArrayList<String>()
        val plotText = if (isAnd) {
            "and"
        } else {
            "or"
        }
        if (datas.isNotEmpty()) {
            var isFirst = true
            for (data in datas) {
                if (isFirst) {
                    sql.append(data.key + " = ?")
                    isFirst = false
                } else {
                    sql.append(" $plotText " + data.key + " = ?")
                }
                args.add(data.value.toString())
            }
        }
        // A null columns argument selects every column, which the parse functions need because
        // they look columns up by name. A null orderBy leaves the row order to SQLite.
        var cursor: Cursor? = db.query(table, columns, sql.toString(), args.toTypedArray(), null, null, orderBy)
        return cursor
    }

    /**
     * Every pair must match. Because the QueryData list is a vararg after two optional parameters,
     * callers pass null, null explicitly before it. A call with only a table name, as in
     * getAllGateways, returns every row.
     */
    private fun queryAll(table: String, columns: Array<String>? = null, orderBy: String? = null, vararg args: QueryData): Cursor? {
        return queryTable(table, true, columns, orderBy, args)
    }

    /**
     * Any pair may match. It always selects all columns with no ordering, and deleteBindDevice
     * uses it to find rows that mention a device in any of four columns.
     */
    private fun queryAny(table: String, vararg args: QueryData): Cursor? {
        return queryTable(table, false, null, null, args)
    }

    /**
     * Matches on the schedule number and the gateway, not the account. If several accounts under
     * the gateway share a number, the first row the cursor yields is returned. The result is null
     * when no row matches.
     */
    fun getScheduleByIndex(timerNum: Int, gatewayDevIndex: Int): Timer2? {
        var timer: Timer2? = null
        val cursor = queryAll("ScheduleInfoTable", null, null, QueryData("ScheduleInGatewayIndex", timerNum), QueryData("GatewayInfoIndex", gatewayDevIndex))
        if (cursor != null) {
            if (cursor.moveToNext()) {
                timer = parseTimer(cursor)
            }
            cursor.close()
        }

        return timer
    }

    /**
     * Byte fields are read with getByte and so truncated to 8 bits. The name and ScheduleTempC are
     * raw blobs.
     */
    private fun parseTimer(cursor: Cursor): Timer2 {
        var timer2 = Timer2()
        timer2.timerPower = cursor.getByte("OnOff")
        timer2.databaseIndex = cursor.getInt("ScheduleInfoIndex")
        timer2.accountIndex = cursor.getInt("AccountInfoIndex")
        timer2.num = cursor.getByte("ScheduleInGatewayIndex")
        timer2.repeatType = cursor.getByte("RepeatFlag")
        // Which column feeds repeatCycle depends on the stored repeat type. updateTimer and
        // insertTimer write the same value into both WeekFlag and RepeatDays, so for rows written
        // here the choice does not change the result.
        if (timer2.repeatType == Timer2.REPEAT) {
            timer2.repeatCycle = cursor.getByte("WeekFlag") //仅限周循环
        } else {
            timer2.repeatCycle = cursor.getByte("RepeatDays")
        }
        timer2.startHour = cursor.getByte("StartingHour")
        timer2.startMinute = cursor.getByte("StartingMinute")

        timer2.endHour = cursor.getByte("EndingHour")
        timer2.gatewayIndex = cursor.getInt("GatewayInfoIndex")
        timer2.endMinute = cursor.getByte("EndingMinute")
        timer2.name = cursor.getByteArray("ScheduleName")
        timer2.params1 = cursor.getInt("ScheduleTempA")
        timer2.params2 = cursor.getInt("ScheduleTempB")
        timer2.params3 = cursor.getByteArray("ScheduleTempC")
        return timer2
    }

    /**
     * Maps one SceneDeviceTable row, which links a scene to a device together with the device
     * state stored for that scene.
     */
    private fun parseSceneDevice(cursor: Cursor): SceneDeviceEntry {
        val item = SceneDeviceEntry()
        item.databaseIndex = cursor.getInt("SceneDeviceIndex")
        item.sceneDatabaseIndex = cursor.getInt("SceneInfoIndex")
        item.deviceDatabaseIndex = cursor.getInt("DeviceInfoIndex")
        item.sceneFlag = cursor.getInt("SceneFlag")
        item.sceneState = cursor.getByteArray("SceneStatus")
        item.params1 = cursor.getInt("SceneDevTempA")
        item.params2 = cursor.getInt("SceneDevTempB")
        item.params3 = cursor.getByteArray("SceneDevTempC")
        return item
    }

    /**
     * Maps one ScheduleDeviceTable row, which links a schedule to a device together with the
     * device's start and end states as blobs.
     */
    private fun parseScheduleDevice(cursor: Cursor): TimerStatusRecord {
        val item = TimerStatusRecord()
        item.databaseIndex = cursor.getInt("ScheduleDeviceIndex")
        item.deviceDatabaseIndex = cursor.getInt("DeviceInfoIndex")
        item.timerDatabaseIndex = cursor.getInt("ScheduleInfoIndex")
        item.startStatus = cursor.getByteArray("StartingStatus")
        item.finishStatus = cursor.getByteArray("EndingStatus")
        item.params1 = cursor.getInt("ScheduleDevTempA")
        item.params2 = cursor.getInt("ScheduleDevTempB")
        item.params3 = cursor.getByteArray("ScheduleDevTempC")
        return item
    }

    /**
     * Reads the whole GatewayInfoTable with no filter. findGatewayByMac, hasGateway and the sync
     * methods scan this list in memory.
     */
    fun getAllGateways(): ArrayList<GatewayConfig> {
        val list = ArrayList<GatewayConfig>()
        queryAll("GatewayInfoTable")?.let {
            while (it.moveToNext()) {
                list.add(it.getGateway())
            }
            it.close()
        }
        return list
    }

    /**
     * Passes the index as a String, which binds the same way as the Int callers, since every
     * argument is stringified anyway. The cursor is closed only on the branch where a row was
     * found.
     */
    fun getGatewayByIndex(gatewayIndex: Int): GatewayConfig? {
        var gateway: GatewayConfig? = null
        val cursor = queryAll("GatewayInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex.toString()))
        if (cursor != null && cursor.moveToNext()) {
            gateway = cursor.getGateway()
            cursor.close()
        }
        return gateway
    }

    /**
     * Removes every group membership row recorded for the gateway. Device rows themselves are left
     * alone.
     */
    fun deleteGroupByGateway(gatewayDevIndex: Int) {
        deleteRows("GroupDeviceTable", QueryData("GatewayInfoIndex", gatewayDevIndex))
    }

    /**
     * Deletes the account rows with this per-gateway number under the gateway. Rows that point to
     * those accounts in other tables are not touched.
     */
    fun deleteAccountByNum(accountNum: Byte, gatewayDevIndex: Int) {
        deleteRows("AccountInfoTable", QueryData("AccountInGatewayIndex", accountNum), QueryData("GatewayInfoIndex", gatewayDevIndex))
    }

    /**
     * The source of devices depends on GatewayManager.isFirstGatewayReady. When it is true, every
     * device of the gateway is returned and the account argument is ignored.
     */
    fun getDeviceGroups(gatewayDevIndex: Int, accountDevIndex: Int): ArrayList<Device> {
        val manager = GatewayManager.getInstance()
        var list = ArrayList<Device>()
        if (manager.isFirstGatewayReady) {
            queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayDevIndex))?.let {
                while (it.moveToNext()) {
                    list.add(it.getDeviceGroup())
                }
                it.close()
            }
        } else {
            // Otherwise only devices linked to the account through AccountDeviceTable are
            // returned, each loaded by its DeviceInfoIndex. Links whose device row is gone are
            // skipped.
            queryAll("AccountDeviceTable", null, null, QueryData("GatewayInfoIndex", gatewayDevIndex), QueryData("AccountInfoIndex", accountDevIndex))?.let {
                while (it.moveToNext()) {
                    var deviceIndex = parseAccountDevice(it).deviceDatabaseIndex
                    var device = getDeviceByIndex(deviceIndex)
                    if (device != null) {
                        list.add(device)
                    }
                }
                it.close()
            }
        }
        return list
    }

    /**
     * Returns the first DeviceInfoTable row with this index, or null. Many list builders here call
     * it once per link row, which is one query per linked device.
     */
    fun getDeviceByIndex(devId: Int): Device? {
        var device: Device? = null
        val cursor = queryAll("DeviceInfoTable", null, null, QueryData("DeviceInfoIndex", devId))
        if (cursor != null) {
            if (cursor.moveToNext()) {
                device = cursor.getDeviceGroup()
            }
            cursor.close()
        }

        return device
    }

    /**
     * Walks the device's membership rows in the gateway and loads the group each row points to.
     * Only groups whose deviceType is in the listed set count, and a later qualifying row replaces
     * an earlier one. The result is 0 when none qualifies or none exists.
     */
    fun getGroupIndexOfDevice(deviceIndex: Int, gatewayIndex: Int): Int {
        var groupIndex = 0
        queryAll("GroupDeviceTable", null, null, QueryData("DeviceInfoIndex", deviceIndex), QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                val group = getDeviceByIndex(parseGroupMember(it).groupDatabaseIndex)
                if (group != null) {
                    when (group.deviceType) {
                        4, 5, 12, 13, 20001, 30001, 40001, 50001 -> groupIndex = parseGroupMember(it).groupDatabaseIndex
                    }
                }
            }
            it.close()
        }
        return groupIndex
    }

    /**
     * Changes only the name of the scene identified by gateway, account and per-gateway scene
     * number. All other columns stay as they were.
     */
    fun updateSceneName(
        gatewayIndex: Int,
        accountIndex: Int,
        sceneNum: Byte,
        sceneName: ByteArray
    ) {
        var contentValues = ContentValues()
        contentValues.put("SceneName", sceneName)

        updateRows(
            "SceneInfoTable",
            contentValues, QueryData("GatewayInfoIndex", gatewayIndex),
            QueryData("AccountInfoIndex", accountIndex),
            QueryData("SceneInGatewayIndex", sceneNum)
        )
    }

    /**
     * Writes the name and the three params of a stored scene, found by gateway, account and scene
     * number. The key columns are in the WHERE clause and are not rewritten.
     */
    fun updateScene(scene: Scene) {
        var contentValues = ContentValues()
        contentValues.put("SceneName", scene.name)
        contentValues.put("SceneTempA", scene.params1)
        contentValues.put("SceneTempB", scene.params2)
        contentValues.put("SceneTempC", scene.params3)
        updateRows(
            "SceneInfoTable",
            contentValues, QueryData("GatewayInfoIndex", scene.gatewayID),
            QueryData("AccountInfoIndex", scene.accountDatabaseIndex),
            QueryData("SceneInGatewayIndex", scene.num)
        )
    }

    /**
     * Renames the area found by gateway, account and area number. Its params columns are left
     * unchanged.
     */
    fun updateAreaName(gatewayIndex: Int, accountIndex: Int, areaNum: Byte, areaName: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("AreaName", areaName)
        updateRows(
            "AreaInfoTable",
            contentValues, QueryData("GatewayInfoIndex", gatewayIndex),
            QueryData("AccountInfoIndex", accountIndex),
            QueryData("AreaInGatewayIndex", areaNum)
        )
    }

    /**
     * The first argument is matched against the GatewayInfoIndex column, together with the
     * account's per-gateway number.
     */
    fun updateAccountName(accountIndex: Int, accountNum: Byte, accountName: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("AccountName", accountName)
        updateRows("AccountInfoTable", contentValues, QueryData("GatewayInfoIndex", accountIndex), QueryData("AccountInGatewayIndex", accountNum))
    }

    /**
     * Sets permissionFlag on every account row under the gateway that has this number. If the
     * number repeats, all of those rows change.
     */
    fun setAccountPermission(gatewayIndex: Int, accountNum: Byte, permission: Byte) {
        var contentValues = ContentValues()
        contentValues.put("permissionFlag", permission)
        updateRows("AccountInfoTable", contentValues, QueryData("GatewayInfoIndex", gatewayIndex), QueryData("AccountInGatewayIndex", accountNum))
    }

    /**
     * Found only by account index and schedule number, without the gateway. The account index
     * already narrows the rows to one account.
     */
    fun updateTimerName(accountIndex: Int, timerNum: Byte, name: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("ScheduleName", name)
        updateRows("ScheduleInfoTable", contentValues, QueryData("AccountInfoIndex", accountIndex), QueryData("ScheduleInGatewayIndex", timerNum))
    }

    /**
     * Power is only written here. updateTimer leaves OnOff untouched, so a full update keeps the
     * current on or off state.
     */
    fun setTimerPower(gatewayIndex: Int, accountIndex: Int, timerNum: Byte, power: Byte) {
        var contentValues = ContentValues()
        contentValues.put("OnOff", power)
        updateRows(
            "ScheduleInfoTable",
            contentValues, QueryData("GatewayInfoIndex", gatewayIndex),
            QueryData("AccountInfoIndex", accountIndex),
            QueryData("ScheduleInGatewayIndex", timerNum)
        )
    }

    /**
     * Despite the name, this always inserts a new account row and never updates one. No
     * AccountInfoIndex is put, so the new row's index is whatever the table assigns.
     */
    fun updateAccountInfo(account: Gateway) {
        var contentValues = ContentValues()

        contentValues.put("GatewayInfoIndex", account.gatewayDatabaseIndex)
        contentValues.put("permissionFlag", account.permission)
        contentValues.put("AccountInGatewayIndex", account.num)
        contentValues.put("AccountName", account.name)
        contentValues.put("AccountTempA", account.params1)
        contentValues.put("AccountTempB", account.params2)
        contentValues.put("AccountTempC", account.params3)
        insertRow("AccountInfoTable", contentValues)

    }

    /**
     * Inserts the account with permission 0, zero params and an empty blob, then reads it back to
     * learn its database index.
     */
    fun addAccount(gatewayIndex: Int, accountName: ByteArray, accountNum: Byte): Gateway? {
        var contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", gatewayIndex)
        contentValues.put("permissionFlag", 0.toByte())
        contentValues.put("AccountInGatewayIndex", accountNum)
        contentValues.put("AccountName", accountName)
        contentValues.put("AccountTempA", 0.toByte())
        contentValues.put("AccountTempB", 0.toByte())
        contentValues.put("AccountTempC", ByteBuffers.emptyBytes)
        insertRow("AccountInfoTable", contentValues)
        // The lookup uses only the gateway and account number; accountName is not part of the
        // query. If older rows share that number, the first row the cursor yields is returned,
        // which may not be the one just inserted.
        return getAccountByNum(gatewayIndex, accountName, accountNum)
    }

    /**
     * Rewrites the address, endpoint, name, profile and device IDs and TempB/TempC of the row
     * keyed by deviceIndex. It leaves the MAC, version, params, TempA and the per-gateway number
     * alone.
     */
    fun updateDeviceAndProfile(device: Device, deviceIndex: Int) {
        var contentValues = ContentValues()
        contentValues.put("NwkAddr", device.deviceAddress)
        contentValues.put("Endpoint", device.endPoint)
        contentValues.put("DeviceName", device.deviceName)
        contentValues.put("ProfileID", device.profileID)
        contentValues.put("DeviceID", device.deviceID)
        contentValues.put("DeviceTempB", device.params2)
        contentValues.put("DeviceTempC", device.params3)
        updateRows("DeviceInfoTable", contentValues, QueryData("DeviceInfoIndex", deviceIndex))
    }

    /**
     * The row is found by area number, account and gateway, the same triple hasArea compares.
     * AreaInfoIndex is not used as the key.
     */
    fun updateArea(area: AreaInfo) {
        var contentValues = ContentValues()
        contentValues.put("AreaName", area.areaName)
        contentValues.put("AreaTempA", area.params1)
        contentValues.put("AreaTempB", area.params2)
        contentValues.put("AreaTempC", area.params3)
        updateRows("AreaInfoTable", contentValues, QueryData("AreaInGatewayIndex", area.areaNum), QueryData("AccountInfoIndex", area.accountDatabaseIndex), QueryData(
            "GatewayInfoIndex", area.gatewayDatabaseIndex ))
    }

    /**
     * repeatCycle is written to both RepeatDays and WeekFlag, so parseTimer gets the same value
     * whichever column it reads. The row is found by schedule number, gateway and account.
     */
    fun updateTimer(timer: Timer2) {
        var contentValues = ContentValues()
        contentValues.put("ScheduleName", timer.name)
        contentValues.put("RepeatFlag", timer.repeatType)
        contentValues.put("RepeatDays", timer.repeatCycle)
        contentValues.put("WeekFlag", timer.repeatCycle)
        contentValues.put("StartingHour", timer.startHour)
        contentValues.put("StartingMinute", timer.startMinute)
        contentValues.put("EndingHour", timer.endHour)
        contentValues.put("EndingMinute", timer.endMinute)
        contentValues.put("ScheduleTempA", timer.params1)
        contentValues.put("ScheduleTempB", timer.params2)
        contentValues.put("ScheduleTempC", timer.params3)

        updateRows("ScheduleInfoTable", contentValues, QueryData("ScheduleInGatewayIndex", timer.num), QueryData("GatewayInfoIndex", timer.gatewayIndex), QueryData("AccountInfoIndex", timer.accountIndex))

    }

    /**
     * Writes every schedule column, including OnOff and the keys. There is no duplicate check, so
     * callers test hasTimer first if they need one row per number.
     */
    fun insertTimer(timerObject: Timer2) {
        var contentValues = ContentValues()
        contentValues.put("ScheduleInGatewayIndex", timerObject.num)
        contentValues.put("ScheduleName", timerObject.name)
        contentValues.put("OnOff", timerObject.timerPower)
        contentValues.put("RepeatFlag", timerObject.repeatType)
        contentValues.put("WeekFlag", timerObject.repeatCycle)
        contentValues.put("RepeatDays", timerObject.repeatCycle)
        contentValues.put("StartingHour", timerObject.startHour)
        contentValues.put("GatewayInfoIndex", timerObject.gatewayIndex)
        contentValues.put("StartingMinute", timerObject.startMinute)
        contentValues.put("AccountInfoIndex", timerObject.accountIndex)
        contentValues.put("EndingHour", timerObject.endHour)
        contentValues.put("EndingMinute", timerObject.endMinute)
        contentValues.put("ScheduleTempA", timerObject.params1)
        contentValues.put("ScheduleTempB", timerObject.params2)
        contentValues.put("ScheduleTempC", timerObject.params3)
        insertRow("ScheduleInfoTable", contentValues)
    }

    /**
     * Returns the binding rows owned by one bind index within the gateway, one row per channel
     * stored for it.
     */
    fun getBindDeviceList(bindId: Int, gatewayDevIndex: Int): ArrayList<BindPair>{
        var list = ArrayList<BindPair>()
        queryAll("BindDeviceTable", null, null, QueryData("BindInfoIndex", bindId), QueryData("GatewayInfoIndex", gatewayDevIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseBindDevice(it))
            }
            it.close()
        }
        return list

    }

    /**
     * Compares MAC bytes by content and returns the first gateway that matches, or null. It loads
     * the whole gateway table for each call.
     */
    fun findGatewayByMac(macAddr: ByteArray): GatewayConfig? {
        for (gateway in getAllGateways()) {
            if (Arrays.equals(macAddr, gateway.macAddress)) {
                return gateway
            }
        }
        return null
    }

    /**
     * Same MAC comparison as findGatewayByMac, but reports only whether some stored gateway has
     * the MAC.
     */
    fun hasGateway(gateway: GatewayConfig): Boolean {
        for (item in getAllGateways()) {
            if (gateway.macAddress.equal(item.macAddress)) {
                return true
            }
        }
        return false
    }

    /**
     * Compares the stored name bytes exactly. It keeps reading after a match, so the cost is
     * always one full pass over the gateway table.
     */
    fun hasGatewayName(gatewayName: ByteArray): Boolean {
        var result = false
        queryAll("GatewayInfoTable")?.let {
            while (it.moveToNext()) {
                if (Arrays.equals(it.getGateway().gatewayName, gatewayName)) {
                    result = true
                }
            }
            it.close()
        }
        return result
    }

    /**
     * getAreaList has already filtered by gateway and account, so in practice only the area number
     * test narrows the result. The first match is returned.
     */
    fun findAreaByTwoKeys(areaNum: Byte, gatewayDevIndex: Int, accountDevIndex: Int): AreaInfo? {
        for (area in getAreaList(gatewayDevIndex, accountDevIndex)) {
            if (areaNum == area.areaNum && accountDevIndex == area.accountDatabaseIndex && gatewayDevIndex == area.gatewayDatabaseIndex) {
                return area
            }
        }
        return null
    }

    /**
     * An area counts as present if any stored area under the gateway and account has the same name
     * bytes, or the same gateway, account and number. Either one alone is enough.
     */
    fun hasArea(area: AreaInfo, gatewayDevIndex: Int, accountDevIndex: Int): Boolean {
        for (item in getAreaList(gatewayDevIndex, accountDevIndex)) {
            if (Arrays.equals(item.areaName, area.areaName)) {
                return true
            }
            if (area.gatewayDatabaseIndex == item.gatewayDatabaseIndex
                && area.accountDatabaseIndex == item.accountDatabaseIndex
                && area.areaNum == item.areaNum
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Collects the distinct GroupInfoIndex values used by membership rows of the gateway. A group
     * with three members contributes one entry.
     */
    fun getGroupDeviceSet(gatewayIndex: Int): HashSet<Int> {
        var hashSet = HashSet<Int>()

        queryAll("GroupDeviceTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                hashSet.add(parseGroupMember(it).groupDatabaseIndex)
            }
            it.close()
        }
        return hashSet
    }

    /**
     * Returns every device row of the gateway, with groups and plain devices both built by
     * getDeviceGroup.
     */
    fun getDevicesByGateway(gatewayIndex: Int): ArrayList<Device>{
        var list = ArrayList<Device>()
        queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                list.add(it.getDeviceGroup())
            }
            it.close()
        }

        return list
    }

    /**
     * Same query as getDevicesByGateway. The two address allocators below take their taken values
     * from this list.
     */
    fun getDevicesFromGateway(gatewayIndex: Int): ArrayList<Device> {
        var list = ArrayList<Device>()
        queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                list.add(it.getDeviceGroup())
            }
            it.close()
        }
        return list
    }

    /**
     * Same rows as getAccountList, one Gateway object per account row of the gateway.
     */
    fun getAccountListByGateway(gatewayIndex: Int): ArrayList<Gateway> {
        val list = ArrayList<Gateway>()
        queryAll("AccountInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseAccount(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Picks the lowest group number from 1 to 30 not yet used by a membership row of the gateway.
     * Example: used numbers {1, 2, 4} give 3. It returns 0 when all 30 are taken.
     */
    fun nextGroupNum(gatewayId: Int): Byte {
        val groupNums = HashSet<Byte>()
        queryAll("GroupDeviceTable", null, null, QueryData("GatewayInfoIndex", gatewayId))?.let {
            while (it.moveToNext()) {
                groupNums.add(parseGroupMember(it).num)
            }
            it.close()
        }
        for (i in 0x01..30) {
            val groupNum: Byte = i.toByte()
            // HashSet.add returns false for a number already present. The first true marks a free
            // number, and the loop returns on it.
            if (groupNums.add(groupNum)) {
                return groupNum
            }
        }
        return 0x00.toByte()
    }

    /**
     * Lowest free scene number from 1 to 30 among the account's scenes in the gateway. Example:
     * scenes 1 to 3 give 4. It returns 0 when all are used.
     */
    fun nextSceneNum(gatewayId: Int, accountId: Int): Byte {
        val devices: ArrayList<Scene> = getScenesOfAccount(gatewayId, accountId)
        val sceneNums = HashSet<Byte>()
        for (device in devices) {
            sceneNums.add(device.num)
        }
        for (sceneNum in 0x01..30) {
            if (sceneNums.add(sceneNum.toByte())) {
                return sceneNum.toByte()
            }
        }
        return 0
    }

    /**
     * Lowest free area number from 1 to 20 for the account in the gateway. Example: areas {2, 5}
     * give 1. It returns 0 when all 20 are used.
     */
    fun nextAreaNum(gatewayId: Int, accountId: Int): Byte {
        val areas = getAreasOfAccount(gatewayId, accountId)
        val areaNums = HashSet<Byte>()
        for (area in areas) {
            areaNums.add(area.areaNum)
        }
        for (areaNum in 0x01..20) {
            if (areaNums.add(areaNum.toByte())) {
                return areaNum.toByte()
            }
        }
        return 0
    }

    /**
     * Account numbers here start at 2 and stop at 11, so 0 and 1 are never handed out. Example:
     * accounts {2, 3} give 4. It returns 0 when all ten are used.
     */
    fun nextAccountNum(gatewayId: Int): Byte {
        val accounts: ArrayList<Gateway> = getAccountList(gatewayId)
        var nums: HashSet<Int> = HashSet<Int>()
        for (account in accounts) {
            nums.add(account.num.toInt())
        }
        for (i in 0x02..11) {
            if (nums.add(i)) {
                return i.toByte()
            }
        }
        return 0
    }

    /**
     * Lowest free bind number from 1 to 64 across every binding row of the gateway. Several
     * channel rows that share a number count once. It returns 0 when all are used.
     */
    fun nextBindNum(gatewayId: Int): Byte { //绑定序号
        val list = getBindDevices(gatewayId)
        var set = HashSet<Int>()
        for (pair in list) {
            set.add(pair.bindNum)
        }
        for (i in 1..64) {
            if (set.add(i)) {
                return i.toByte()
            }
        }
        return 0
    }

    /**
     * Picks the lowest free network address for a new group among the gateway's devices, whose
     * addresses are turned into ints with bytesToShort. The range is 1 to 50 when the gateway
     * reports a positive little-endian Bluetooth version, else 1 to 30. If the range is full, 0 is
     * converted back.
     */
    fun getNewAddressForGroup(gateway: GatewayConfig): ByteArray {
        val activeDevices: ArrayList<Device> = getDevicesFromGateway(gateway.databaseIndex)

        val activeIds = HashSet<Int>()
        for (device in activeDevices) {
            activeIds.add(ByteUtils.bytesToShort(device.deviceAddress))
        }

        // Example: a bluetoothVersion that reads as 0 limits the search to 30 addresses, and any
        // positive value allows 50.
        val maxAttempts: Int = if (ByteUtils.bytesToIntLittleEndian(gateway.bluetoothVersion) > 0) 50 else 30

        for (idVal in 0x01..maxAttempts) {
            if (activeIds.add(idVal)) {
                return ByteUtils.shortToBytes(idVal)
            }
        }
        return ByteUtils.shortToBytes(0)
    }

    /**
     * Works like getNewAddressForGroup, but the taken values come from each device's per-gateway
     * number, not its network address. The ceiling is 250 with a positive Bluetooth version, else
     * 130. It returns shortToBytes(0) when all are used.
     */
    fun getNewDeviceAddress(gateway: GatewayConfig): ByteArray {
        val devices: ArrayList<Device> = getDevicesFromGateway(gateway.databaseIndex)
        val taken = HashSet<Int>()
        for (device in devices) {
            taken.add(ByteUtils.bytesToShort(device.num))
        }
        val maxAttempts: Int = if (ByteUtils.bytesToIntLittleEndian(gateway.bluetoothVersion) > 0) 250 else 130
        for (i in 0x01..maxAttempts) {
            if (taken.add(i)) {
                return ByteUtils.shortToBytes(i)
            }
        }
        return ByteUtils.shortToBytes(0)
    }

    /**
     * Lowest free schedule number from 1 to 20 for the account in the gateway, read through
     * getNum. It returns 0 when all 20 are taken.
     */
    fun getNextTimerNum(gatewayId: Int, accountId: Int): Byte {
        val timers = getScheduleList(gatewayId, accountId)
        val nums = HashSet<Byte>()
        for (timer in timers) {
            nums.add(timer.getNum())
        }
        for (i in 0x01..20) {
            if (nums.add(i.toByte())) {
                return i.toByte()
            }
        }
        return 0
    }

    /**
     * Matches the network address bytes and the endpoint, and returns the first device that has
     * both, or null.
     */
    fun getDeviceByNetworkAndEndpoint(nwkAddr: ByteArray, endpoint: Byte, gatewayIndex: Int): Device? {
        for (device in getDevicesByGateway(gatewayIndex)) {
            if (nwkAddr.equal(device.deviceAddress) && endpoint == device.endPoint) {
                return device
            }
        }
        return null
    }

    /**
     * Same match as getDeviceByNetworkAndEndpoint, but the loop keeps going. When rows repeat, the
     * last matching row is returned.
     */
    fun findDeviceByAddress(gatewayIndex: Int, deviceAddress: ByteArray, deviceEndPoint: Byte): Device? {
        var result: Device? = null
        queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                val device = it.getDeviceGroup()
                if (Arrays.equals(device.deviceAddress, deviceAddress) && device.endPoint == deviceEndPoint) {
                    result = device
                }
            }
            it.close()
        }
        return result
    }

    /**
     * Groups are recognised by address and gateway index, plain devices by MAC alone. The last
     * matching row in the cursor is returned.
     */
    fun findDevice(device: Device, gatewayIndex: Int): Device? {
        var result: Device? = null
        queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                val item = it.getDeviceGroup()
                if (device.isGroup) {
                    // groups are matched by network address, devices by MAC
                    if (Arrays.equals(device.deviceAddress, item.deviceAddress)
                        && device.gatewayDatabaseIndex == item.gatewayDatabaseIndex
                    ) {
                        result = item
                    }
                } else if (Arrays.equals(item.macAddress, device.macAddress)) {
                    result = item
                }
            }
            it.close()
        }
        return result
    }

    /**
     * The per-gateway number is stored as an integer by converting device.num with bytesToShort,
     * and getDeviceGroup turns it back into bytes. DeviceTempA is not written here; setDeviceTempA
     * sets it later.
     */
    fun insertDevice(device: Device) {

        log("【数据库 】插入的设备地址位" + ByteUtils.bytesToSpacedHex(device.macAddress))
        var contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", device.gatewayDatabaseIndex)
        contentValues.put(
            "DevInGatewayIndex",
            ByteUtils.bytesToShort(device.num)
        ) //在网关内的序号
        contentValues.put("NwkAddr", device.deviceAddress)
        contentValues.put("Endpoint", device.endPoint)
        contentValues.put("DeviceName", device.deviceName)
        contentValues.put("ProfileID", device.profileID)
        contentValues.put("DeviceID", device.deviceID)
        contentValues.put("ManfacutureID", device.factoryID)
        contentValues.put("DeviceParams", device.deviceParams)
        contentValues.put("TypeID", device.firmwareID)
        contentValues.put("DeviceVersion", device.deviceVersion)
        contentValues.put("DeviceMac", device.macAddress)
        contentValues.put(
            "DeviceTempB",
            device.params2
        )
        contentValues.put(
            "DeviceTempC",
            device.params3
        )

        insertRow("DeviceInfoTable", contentValues)
    }

    /**
     * Links a device to an account with zero params and an empty blob, or resets the params of an
     * existing link to those values.
     */
    fun addAccountDeviceBinding(accountIndex: Int, gatewayDevIndex: Int, deviceIndex: Int) {
        addAccountDevice(
            accountIndex,
            gatewayDevIndex,
            deviceIndex,
            0x00,
            0x00,
            ByteBuffers.emptyBytes
        )
    }

    /**
     * Inserts or updates keyed on the account, gateway and device triple, so calling it twice
     * leaves one link row whose params come from the last call.
     */
    fun addAccountDevice(
        accountIndex: Int,
        gatewayDevIndex: Int,
        deviceIndex: Int,
        params1: Int,
        params2: Int,
        params3: ByteArray
    ) {
        if (!hasAccountDevice(accountIndex, gatewayDevIndex, deviceIndex)) {
            var contentValues = ContentValues()
            contentValues.put("AccountInfoIndex", accountIndex)
            contentValues.put("GatewayInfoIndex", gatewayDevIndex)
            contentValues.put("DeviceInfoIndex", deviceIndex)
            contentValues.put("AccountDevTempA", params1)
            contentValues.put("AccountDevTempB", params2)
            contentValues.put("AccountDevTempC", params3)
            insertRow("AccountDeviceTable", contentValues)
        } else {
            updateAccountDevice(accountIndex, gatewayDevIndex, deviceIndex, params1, params2, params3)
            log("【数据库】已存在账号对应设备索引，更新数据")
        }
    }

    /**
     * Changes only the three params columns of the link rows that match the triple. The key
     * columns stay as they are.
     */
    fun updateAccountDevice(
        accountIndex: Int,
        gatewayDevIndex: Int,
        deviceIndex: Int,
        params1: Int,
        params2: Int,
        params3: ByteArray
    ) {
        var contentValues = ContentValues()
        contentValues.put("AccountDevTempA", params1)
        contentValues.put("AccountDevTempB", params2)
        contentValues.put("AccountDevTempC", params3)
        updateRows(
            "AccountDeviceTable",
            contentValues,
            QueryData("AccountInfoIndex", accountIndex),
            QueryData("GatewayInfoIndex", gatewayDevIndex),
            QueryData("DeviceInfoIndex", deviceIndex)
        )
    }

    /**
     * True when at least one link row matches all three indexes. The cursor's count is read
     * without moving through the rows.
     */
    private fun hasAccountDevice(accountIndex: Int, gatewayDevIndex: Int, deviceIndex: Int): Boolean {
        var result = false
        queryAll("AccountDeviceTable", null, null, QueryData("AccountInfoIndex", accountIndex), QueryData("GatewayInfoIndex", gatewayDevIndex), QueryData("DeviceInfoIndex", deviceIndex))?.let {
            if (it.count > 0) {
                result = true
            }
            it.close()
        }
        return result
    }

    /**
     * Adds a schedule-to-device state row with zero params and an empty blob.
     */
    fun addScheduleDevice(timerIndex: Int, deviceIndex: Int, startStatus: ByteArray, finishStatus: ByteArray) {
        addScheduleDevice(timerIndex, deviceIndex, startStatus, finishStatus, 0x00, 0x00, ByteBuffers.emptyBytes)
    }

    /**
     * Inserts without checking for an existing row. Calling it twice for the same schedule and
     * device leaves two rows, which getTimersByFilter then both returns.
     */
    fun addScheduleDevice(
        timerIndex: Int,
        deviceIndex: Int,
        startStatus: ByteArray,
        finishStatus: ByteArray,
        params1: Int,
        params2: Int,
        params3: ByteArray
    ) {
        var contentValues = ContentValues()
        contentValues.put("ScheduleInfoIndex", timerIndex)
        contentValues.put("DeviceInfoIndex", deviceIndex)
        contentValues.put("StartingStatus", startStatus)
        contentValues.put("EndingStatus", finishStatus)
        contentValues.put("ScheduleDevTempA", params1)
        contentValues.put("ScheduleDevTempB", params2)
        contentValues.put("ScheduleDevTempC", params3)

        insertRow("ScheduleDeviceTable", contentValues)
    }

    /**
     * The row is found by device.databaseIndex. Only DeviceID, ProfileID and NwkAddr are written.
     */
    fun updateDeviceBasic(device: Device, deviceId: Int) {
        var contentValues = ContentValues()
        contentValues.put("DeviceID", device.deviceID)
        contentValues.put("ProfileID", device.profileID)
        contentValues.put("NwkAddr", device.deviceAddress)
        updateRows(
            "DeviceInfoTable",
            contentValues,
            QueryData("DeviceInfoIndex", device.databaseIndex)
        )
    }

    /**
     * Found by the deviceId argument. DeviceTempC comes from tempC, not from device.params3, while
     * the other nine columns come from the device.
     */
    fun updateDeviceRecord(device: Device, deviceId: Int, tempC: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("NwkAddr", device.deviceAddress)
        contentValues.put("Endpoint", device.endPoint)
        contentValues.put("DeviceName", device.deviceName)
        contentValues.put("ProfileID", device.profileID)
        contentValues.put("DeviceID", device.deviceID)
        contentValues.put("DeviceVersion", device.deviceVersion)
        contentValues.put("ManfacutureID", device.factoryID)
        contentValues.put("TypeID", device.firmwareID)
        contentValues.put("DeviceTempB", device.params2)
        contentValues.put("DeviceTempC", tempC)
        updateRows("DeviceInfoTable", contentValues, QueryData("DeviceInfoIndex", deviceId))
    }

    /**
     * A databaseIndex of -1 is treated as a device with no stored row, and nothing is written for
     * it.
     */
    fun updateDeviceVersion(device: Device) {
        if (device.databaseIndex == -0x01) {
            return
        }
        var contentValues = ContentValues()
        contentValues.put("DeviceVersion", device.deviceVersion)
        updateRows(
            "DeviceInfoTable",
            contentValues,
            QueryData("DeviceInfoIndex", device.databaseIndex)
        )
    }

    /**
     * Replaces the whole DeviceParams blob. On read, getDeviceGroup swaps a blob shorter than 23
     * bytes for a default.
     */
    fun setDeviceParams(deviceId: Int, deviceParams: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("DeviceParams", deviceParams)
        updateRows("DeviceInfoTable", contentValues, QueryData("DeviceInfoIndex", deviceId))
    }

    /**
     * Replaces the DeviceTempC blob of one device row. The device is found by its DeviceInfoIndex.
     */
    fun updateDeviceTempC(deviceId: Int, groupParams: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("DeviceTempC", groupParams)
        updateRows("DeviceInfoTable", contentValues, QueryData("DeviceInfoIndex", deviceId))
    }

    /**
     * The only write of DeviceTempA in this class. getDeviceGroup reads that column back into
     * powerRating.
     */
    fun setDeviceTempA(deviceId: Int, value: Int) {
        var contentValues = ContentValues()
        contentValues.put("DeviceTempA", value)
        updateRows("DeviceInfoTable", contentValues, QueryData("DeviceInfoIndex", deviceId))
    }

    /**
     * Skips rows whose endpoint byte is 0xFF, which getByte reads back as -1. Every other endpoint
     * value is kept.
     */
    fun getDevicesWithEndpoint(gatewayId: Int): ArrayList<Device> {
        val filtered = ArrayList<Device>()
        queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayId))?.let {
            while (it.moveToNext()) {
                val device = it.getDeviceGroup()
                if (device.endPoint.toInt() != -0x01) {
                    filtered.add(device)
                }
            }
            it.close()
        }
        return filtered
    }

    /**
     * Every binding row of the gateway, across all bind indexes and channels. nextBindNum builds
     * its set from this list.
     */
    fun getBindDevices(gatewayId: Int): ArrayList<BindPair> {
        val list = ArrayList<BindPair>()
        queryAll("BindDeviceTable", null, null, QueryData("GatewayInfoIndex", gatewayId))?.let {
            while (it.moveToNext()) {
                list.add(parseBindDevice(it))
            }
            it.close()
        }

        return list
    }

    /**
     * Collects the DeviceInfoIndex2 value of each binding row owned by the bind index, then loads
     * those devices. Results come in HashSet order, duplicates are dropped, and ids with no device
     * row are skipped. use closes the cursor even if parsing throws.
     */
    fun getBindDevicesByBindIndex(bindId: Int, gatewayId: Int): ArrayList<Device> {
        val selectedIds = HashSet<Int>()
        val result = ArrayList<Device>()

        queryAll("BindDeviceTable", null, null, QueryData("BindInfoIndex", bindId), QueryData("GatewayInfoIndex", gatewayId))?.use { cursor ->
            while (cursor.moveToNext()) {
                val bindDevice = parseBindDevice(cursor)
                selectedIds.add(bindDevice.bindDatabaseIndex2)
            }
        }

        if (selectedIds.isNotEmpty()) {
            for (deviceId in selectedIds) {
                val device = getDeviceByIndex(deviceId)
                if (device != null) {
                    result.add(device)
                }
            }
        }

        return result
    }

    /**
     * The reverse of getBindDevicesByBindIndex. It finds binding rows whose DeviceInfoIndex2 is
     * deviceId and loads the owners named in their BindInfoIndex.
     */
    fun getBindDevicesByDeviceIndex(deviceId: Int, gatewayId: Int): ArrayList<Device> {
        val selectedIds = HashSet<Int>()
        val result = ArrayList<Device>()

        queryAll("BindDeviceTable", null, null, QueryData("DeviceInfoIndex2", deviceId), QueryData("GatewayInfoIndex", gatewayId))?.use { cursor ->
            while (cursor.moveToNext()) {
                val bindDevice = parseBindDevice(cursor)
                selectedIds.add(bindDevice.deviceDatabaseIndex)
            }
        }

        if (selectedIds.isNotEmpty()) {
            for (id in selectedIds) {
                val device = getDeviceByIndex(id)
                if (device != null) {
                    result.add(device)
                }
            }
        }

        return result
    }

    /**
     * Finds a device by gateway and per-gateway number. If the number repeats, the last row wins,
     * and the result is null when none matches.
     */
    fun getDeviceInGateway(gatewayId: Int, num: Int): Device? {
        var result: Device? = null
        queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayId), QueryData("DevInGatewayIndex", num))?.let {
            while (it.moveToNext()) {
                result = it.getDeviceGroup()
            }
            it.close()
        }
        return result
    }

    /**
     * Records a device's state for a scene with zero params and an empty blob.
     */
    fun addSceneState(sceneIndex: Int, deviceIndex: Int, flag: Byte, values: ByteArray) {
        addSceneState(sceneIndex, deviceIndex, flag, values, 0x00, 0x00, ByteBuffers.emptyBytes)
    }

    /**
     * Inserts without a duplicate check. deleteSceneDevices or deleteSceneDevicesByDevice remove
     * these rows again.
     */
    fun addSceneState(sceneIndex: Int, deviceIndex: Int, flag: Byte, values: ByteArray, params1: Int, params2: Int, params3: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("SceneInfoIndex", sceneIndex)
        contentValues.put("DeviceInfoIndex", deviceIndex)
        contentValues.put("SceneFlag", flag)
        contentValues.put("SceneStatus", values)
        contentValues.put("SceneDevTempA", params1)
        contentValues.put("SceneDevTempB", params2)
        contentValues.put("SceneDevTempC", params3)
        insertRow("SceneDeviceTable", contentValues)
    }

    /**
     * Returns every device state row of the scene, found by its SceneInfoIndex. The scene object
     * must come from the database so that this index is set.
     */
    fun getSceneDeviceList(scene: Scene): ArrayList<SceneDeviceEntry> {
        val list = ArrayList<SceneDeviceEntry>()
        queryAll("SceneDeviceTable", null, null, QueryData("SceneInfoIndex", scene.databaseIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseSceneDevice(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Parses AreaDeviceTable rows inline rather than through a parse helper, one record per
     * area-to-device link.
     */
    fun getAreaDevices(area: AreaInfo): ArrayList<AreaDeviceRecord> {
        val list = ArrayList<AreaDeviceRecord>()
        queryAll("AreaDeviceTable", null, null, QueryData("AreaInfoIndex", area.databaseIndex.toString()))?.let {
            while (it.moveToNext()) {
                val record = AreaDeviceRecord()
                record.databaseIndex = it.getInt("AreaDeviceIndex")
                record.areaDatabaseIndex = it.getInt("AreaInfoIndex")
                record.deviceDatabaseIndex = it.getInt("DeviceInfoIndex")
                record.params1 = it.getInt("AreaDevTempA")
                record.params2 = it.getInt("AreaDevTempB")
                record.params3 = it.getByteArray("AreaDevTempC")
                list.add(record)
            }
            it.close()
        }
        return list
    }

    /**
     * Finds stored accounts of the same gateway with the same number and rewrites each of them by
     * its own AccountInfoIndex. If the number repeats, every such row gets the same values.
     * Nothing is inserted when there is no match.
     */
    fun updateAccount(account: Gateway) {
        val list = getAccountList(account.gatewayDatabaseIndex)
        for (item in list) {
            if (account.num == item.num) {
                var contentValues = ContentValues()
                contentValues.put("AccountInGatewayIndex", account.num)
                contentValues.put("AccountName", account.name)
                contentValues.put("permissionFlag", account.permission)
                contentValues.put("AccountTempA", account.params1)
                contentValues.put("AccountTempB", account.params2)
                contentValues.put("AccountTempC", account.params3)
                updateRows("AccountInfoTable", contentValues, QueryData("AccountInfoIndex", item.databaseIndex))
            }
        }
    }

    /**
     * Returns the account's device links by its AccountInfoIndex. All gateways are covered, since
     * only the account index is matched.
     */
    fun getAccountDevices(account: Gateway): ArrayList<AccountDeviceRecord> {
        val list = ArrayList<AccountDeviceRecord>()
        queryAll("AccountDeviceTable", null, null, QueryData("AccountInfoIndex", account.databaseIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseAccountDevice(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Replaces only the AreaTempC blob of the area, found by AreaInfoIndex. getAreaParams3 reads
     * it back.
     */
    fun setAreaTempC(areaDatabaseIndex: Int, state: ByteArray) {
        val contentValues = ContentValues()
        contentValues.put("AreaTempC", state)
        updateRows(
            "AreaInfoTable",
            contentValues,
            QueryData("AreaInfoIndex", areaDatabaseIndex)
        )
    }

    /**
     * Runs two deletes with the same index: first the rows where it is a member device, then the
     * rows where it is the group. Both roles of that index are cleared.
     */
    fun deleteGroupDevices(index: Int) {
        deleteRows("GroupDeviceTable", QueryData("DeviceInfoIndex", index))
        deleteRows("GroupDeviceTable", QueryData("GroupInfoIndex", index))
    }

    /**
     * Removes all membership rows of the group. The group's own DeviceInfoTable row stays.
     */
    fun deleteGroup(group: Device) {
        deleteRows("GroupDeviceTable", QueryData("GroupInfoIndex", group.databaseIndex))
    }

    /**
     * Deletes the device row by gateway and per-gateway number. Link rows in other tables are
     * cleared by the deleteXxxByDevice methods.
     */
    fun deleteDeviceInGateway(gatewayId: Int, num: Int) {
        deleteRows("DeviceInfoTable", QueryData("GatewayInfoIndex", gatewayId), QueryData("DevInGatewayIndex", num))
    }

    /**
     * Removes the device from every schedule's state rows. The schedules themselves are kept.
     */
    fun deleteDeviceTimerResult(deviceIndex: Int) {
        deleteRows("ScheduleDeviceTable", QueryData("DeviceInfoIndex", deviceIndex))
    }

    /**
     * Removes the device's state from every scene that includes it.
     */
    fun deleteSceneDevicesByDevice(deviceIndex: Int) {
        deleteRows("SceneDeviceTable", QueryData("DeviceInfoIndex", deviceIndex))
    }

    /**
     * Unlinks the device from every account at once.
     */
    fun deleteAccountDevicesByDevice(deviceIndex: Int) {
        deleteRows("AccountDeviceTable", QueryData("DeviceInfoIndex", deviceIndex))
    }

    /**
     * Removes all device links of the account, found by its AccountInfoIndex.
     */
    fun deleteAccountDevices(account: Gateway) {
        deleteRows("AccountDeviceTable", QueryData("AccountInfoIndex", account.databaseIndex))
    }

    /**
     * Despite the name, it deletes ScheduleInfoTable rows: the schedule with this number under the
     * given account and gateway. The number is bound as its decimal string.
     */
    fun deleteSceneTimers(index: Byte, gatewayId: Int, accountId: Int) {
        log("要删除的定时 序号 " + index + "   帐号 " + accountId + "   网管序号 " + gatewayId)
        deleteRows("ScheduleInfoTable", QueryData("ScheduleInGatewayIndex", index.toString()), QueryData("AccountInfoIndex", accountId), QueryData("GatewayInfoIndex", gatewayId))
    }

    /**
     * Deletes all schedules of the account in the gateway. Their ScheduleDeviceTable rows are not
     * removed here.
     */
    fun deleteTimers(gatewayId: Int, accountId: Int) {
        deleteRows("ScheduleInfoTable", QueryData("GatewayInfoIndex", gatewayId), QueryData("AccountInfoIndex", accountId))
    }

    /**
     * First drops the bindings this device owns. It then finds rows that name the device in any of
     * the four device columns and sets those slots to 0, keeping the rest of each binding.
     */
    fun deleteBindDevice(deviceIndex: Int) {
        deleteRows("BindDeviceTable", QueryData("BindInfoIndex", deviceIndex))
        // clear the device from every binding that still refers to it
        queryAny(
            "BindDeviceTable",
            QueryData("DeviceInfoIndex", deviceIndex),
            QueryData("DeviceInfoIndex2", deviceIndex),
            QueryData("DeviceInfoIndex3", deviceIndex),
            QueryData("DeviceInfoIndex4", deviceIndex)
        )?.let {
            while (it.moveToNext()) {
                val pair = parseBindDevice(it)
                // Only channels below 240 in the low byte are edited. Example: channel 245 leaves
                // the row as it is, while 0x105 masks to 5 and is cleared.
                if ((pair.channel and 0xff) < 240) {
                    val contentValues = ContentValues()
                    var changed = false
                    if (pair.bindDatabaseIndex1 == deviceIndex) {
                        contentValues.put("DeviceInfoIndex", 0)
                        changed = true
                    }
                    if (pair.bindDatabaseIndex2 == deviceIndex) {
                        contentValues.put("DeviceInfoIndex2", 0)
                        changed = true
                    }
                    if (pair.bindDatabaseIndex3 == deviceIndex) {
                        contentValues.put("DeviceInfoIndex3", 0)
                        changed = true
                    }
                    if (pair.bindDatabaseIndex4 == deviceIndex) {
                        contentValues.put("DeviceInfoIndex4", 0)
                        changed = true
                    }
                    if (changed) {
                        // The key is the row's own BindDeviceIndex value, which parseBindDevice
                        // stores in databaseIndex.
                        updateRows("BindDeviceTable", contentValues, QueryData("BindDeviceIndex", pair.databaseIndex))
                    }
                }
            }
            it.close()
        }
    }

    /**
     * Removes every binding row of the gateway, across all bind indexes and channels.
     */
    fun deleteBindByGateway(gatewayId: Int) {
        deleteRows("BindDeviceTable", QueryData("GatewayInfoIndex", gatewayId))
    }

    /**
     * Deletes the binding rows with this bind number in the gateway. All channel rows that share
     * the number go together.
     */
    fun deleteBindByNum(bindNum: Byte, gatewayId: Int) {
        deleteRows("BindDeviceTable", QueryData("GatewayInfoIndex", gatewayId), QueryData("BindInGatewayIndex", bindNum))
    }

    /**
     * Links a device or group to an area with zero params and an empty blob.
     */
    fun bindAreaDevice(area: AreaInfo, deviceInfo: Device) {
        bindAreaDevice(area, deviceInfo, 0x00, 0x00, ByteBuffers.emptyBytes)
    }

    /**
     * Removes the device from every area it belongs to.
     */
    fun deleteAreaDevices(deviceIndex: Int) {
        deleteRows("AreaDeviceTable", QueryData("DeviceInfoIndex", deviceIndex))
    }

    /**
     * Deletes the area rows of the account in the gateway. Their AreaDeviceTable links are left
     * for deleteAreaByIndex.
     */
    fun deleteAreaInfo(gatewayDevIndex: Int, accDevIndex: Int) {
        deleteRows(
            "AreaInfoTable",
            QueryData("GatewayInfoIndex", gatewayDevIndex),
            QueryData("AccountInfoIndex", accDevIndex)
        )
    }

    /**
     * The area number is bound as an Int, which gives the same decimal string a Byte would.
     */
    fun deleteAreaByNum(areaNum: Byte, gatewayDevIndex: Int, accDevIndex: Int) {
        deleteRows(
            "AreaInfoTable",
            QueryData("AreaInGatewayIndex", areaNum.toInt()),
            QueryData("GatewayInfoIndex", gatewayDevIndex),
            QueryData("AccountInfoIndex", accDevIndex)
        )
    }

    /**
     * Deletes only the area's device links in AreaDeviceTable. The AreaInfoTable row itself stays.
     */
    fun deleteAreaByIndex(area: AreaInfo) {
        deleteRows("AreaDeviceTable", QueryData("AreaInfoIndex", area.databaseIndex))
    }

    /**
     * Deletes every scene of the account in the gateway. Their SceneDeviceTable rows are not
     * touched.
     */
    fun deleteScene(gatewayDevIndex: Int, accountDevIndex: Int) {
        deleteRows(
            "SceneInfoTable",
            QueryData("GatewayInfoIndex", gatewayDevIndex),
            QueryData("AccountInfoIndex", accountDevIndex)
        )
    }

    /**
     * Deletes one scene by its number, bound as a decimal string, within the account and gateway.
     */
    fun deleteSceneByNum(sceneNum: Byte, gatewayDevIndex: Int, accountDevIndex: Int) {
        deleteRows(
            "SceneInfoTable",
            QueryData("SceneInGatewayIndex", sceneNum.toString()),
            QueryData("GatewayInfoIndex", gatewayDevIndex),
            QueryData("AccountInfoIndex", accountDevIndex)
        )
    }

    /**
     * Clears the device states of the scene, found by its SceneInfoIndex.
     */
    fun deleteSceneDevices(scene: Scene) {
        deleteRows("SceneDeviceTable", QueryData("SceneInfoIndex", scene.databaseIndex))
    }

    /**
     * True when a scene with this number exists for the account in the gateway. The cursor is
     * closed only on that branch.
     */
    fun hasScene(gatewayIndex: Int, accountIndex: Int, sceneNum: Byte): Boolean {
        var result = false
        val cursor = queryAll(
            "SceneInfoTable", null, null,
            QueryData("GatewayInfoIndex", gatewayIndex),
            QueryData("AccountInfoIndex", accountIndex),
            QueryData("SceneInGatewayIndex", sceneNum)
        )
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            result = true
        }
        return result
    }

    /**
     * Same existence check as hasScene, on ScheduleInfoTable, with the schedule number.
     */
    fun hasTimer(gatewayIndex: Int, accountIndex: Int, timerNum: Byte): Boolean {
        var result = false
        val cursor = queryAll(
            "ScheduleInfoTable", null, null,
            QueryData("GatewayInfoIndex", gatewayIndex),
            QueryData("AccountInfoIndex", accountIndex),
            QueryData("ScheduleInGatewayIndex", timerNum)
        )
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            result = true
        }
        return result
    }

    /**
     * The column mapping crosses names: BindInfoIndex goes to deviceDatabaseIndex and
     * DeviceInfoIndex to bindDatabaseIndex1. Code that reads BindPair has to follow this mapping.
     */
    private fun parseBindDevice(cursor: Cursor): BindPair {
        val pair = BindPair()
        pair.databaseIndex = cursor.getInt("BindDeviceIndex")
        pair.deviceDatabaseIndex = cursor.getInt("BindInfoIndex")
        pair.bindDatabaseIndex1 = cursor.getInt("DeviceInfoIndex")
        pair.bindDatabaseIndex2 = cursor.getInt("DeviceInfoIndex2")
        pair.bindDatabaseIndex3 = cursor.getInt("DeviceInfoIndex3")
        pair.bindDatabaseIndex4 = cursor.getInt("DeviceInfoIndex4")
        pair.gatewayDatabaseIndex = cursor.getInt("GatewayInfoIndex")
        pair.bindNum = cursor.getInt("BindInGatewayIndex")
        pair.params1 = cursor.getInt("BindDeviceTempA")
        pair.params2 = cursor.getInt("BindDeviceTempB")
        pair.params3 = cursor.getByteArray("BindDeviceTempC")
        pair.channel = cursor.getInt("BindChannelInfo")
        return pair
    }

    /**
     * num holds the group's per-gateway number, read with getByte.
     */
    private fun parseGroupMember(cursor: Cursor): GroupMember {
        val item = GroupMember()
        item.databaseIndex = cursor.getInt("GroupDeviceIndex")
        item.num = cursor.getByte("GroupInGatewayIndex")
        item.deviceDatabaseIndex = cursor.getInt("DeviceInfoIndex")
        item.groupDatabaseIndex = cursor.getInt("GroupInfoIndex")
        item.gatewayDatabaseIndex = cursor.getInt("GatewayInfoIndex")
        item.params1 = cursor.getInt("GroupDevTempA")
        item.params2 = cursor.getInt("GroupDevTempB")
        item.params3 = cursor.getByteArray("GroupDevTempC")
        return item
    }

    /**
     * An account row becomes a Gateway object. databaseIndex holds AccountInfoIndex and
     * gatewayDatabaseIndex holds the owning gateway.
     */
    private fun parseAccount(cursor: Cursor): Gateway {
        var account = Gateway()
        account.databaseIndex = cursor.getInt("AccountInfoIndex")
        account.gatewayDatabaseIndex = cursor.getInt("GatewayInfoIndex")
        account.num = cursor.getByte("AccountInGatewayIndex")
        account.permission = cursor.getByte("permissionFlag")
        account.name = cursor.getByteArray("AccountName")
        account.params1 = cursor.getInt("AccountTempA")
        account.params2 = cursor.getInt("AccountTempB")
        account.params3 = cursor.getByteArray("AccountTempC")
        return account
    }

    /**
     * Maps one account-to-device link row into its record.
     */
    private fun parseAccountDevice(cursor: Cursor): AccountDeviceRecord {
        val record = AccountDeviceRecord()
        record.databaseIndex = cursor.getInt("AccountDeviceIndex")
        record.accountDatabaseIndex = cursor.getInt("AccountInfoIndex")
        record.deviceDatabaseIndex = cursor.getInt("DeviceInfoIndex")
        record.params1 = cursor.getInt("AccountDevTempA")
        record.params2 = cursor.getInt("AccountDevTempB")
        record.params3 = cursor.getByteArray("AccountDevTempC")
        return record
    }

    /**
     * Inserts a new area without a duplicate check. nextAreaNum and hasArea are the helpers for
     * picking a free number and checking for one.
     */
    fun insertArea(newArea: AreaInfo) {
        var contentValues = ContentValues()
        contentValues.put("AreaInGatewayIndex", newArea.areaNum)
        contentValues.put("AreaName", newArea.areaName)
        contentValues.put("GatewayInfoIndex", newArea.gatewayDatabaseIndex)
        contentValues.put("AccountInfoIndex", newArea.accountDatabaseIndex)
        contentValues.put("AreaTempA", newArea.params1)
        contentValues.put("AreaTempB", newArea.params2)
        contentValues.put("AreaTempC", newArea.params3)

        insertRow("AreaInfoTable", contentValues)
    }

    /**
     * Inserts a binding with zero params and an empty blob.
     */
    fun insertBindDevice(
        bindIndex: Int,
        gatewayDbIndex: Int,
        bindNum: Byte,
        channel: Int,
        devDbIndex1: Int,
        devDbIndex2: Int,
        devDbIndex3: Int,
        devDbIndex4: Int
    ) {
        insertBindDevice(
            bindIndex, gatewayDbIndex, bindNum, channel,
            devDbIndex1, devDbIndex2, devDbIndex3, devDbIndex4,
            0, 0, ByteBuffers.emptyBytes
        )
    }

    /**
     * bindNum is stored with toInt, so a Byte 0x80 is stored as -128.
     */
    fun insertBindDevice(
        bindIndex: Int,
        gatewayDbIndex: Int,
        bindNum: Byte,
        channel: Int,
        devDbIndex1: Int,
        devDbIndex2: Int,
        devDbIndex3: Int,
        devDbIndex4: Int,
        params1: Int,
        params2: Int,
        params3: ByteArray
    ) {
        var contentValues = ContentValues()
        contentValues.put("BindInfoIndex", bindIndex)
        contentValues.put("GatewayInfoIndex", gatewayDbIndex)
        contentValues.put("BindInGatewayIndex", bindNum.toInt())
        contentValues.put("BindChannelInfo", channel)
        contentValues.put("DeviceInfoIndex", devDbIndex1)
        contentValues.put("DeviceInfoIndex2", devDbIndex2)
        contentValues.put("DeviceInfoIndex3", devDbIndex3)
        contentValues.put("DeviceInfoIndex4", devDbIndex4)
        contentValues.put("BindDeviceTempA", params1)
        contentValues.put("BindDeviceTempB", params2)
        contentValues.put("BindDeviceTempC", params3)
        insertRow("BindDeviceTable", contentValues)
    }

    /**
     * A binding row is identified by bind index, gateway and channel. saveBindDevice uses this
     * check to decide between update and insert.
     */
    fun hasBindDevice(bindIndex: Int, gatewayDbIndex: Int, channel: Int): Boolean {
        var result = false
        queryAll(
            "BindDeviceTable", null, null,
            QueryData("BindInfoIndex", bindIndex),
            QueryData("GatewayInfoIndex", gatewayDbIndex),
            QueryData("BindChannelInfo", channel)
        )?.let {
            if (it.count > 0) {
                result = true
            }
            it.close()
        }
        return result
    }

    /**
     * Upsert keyed on bind index, gateway and channel. An existing row gets the new number and the
     * four device indexes, and otherwise a new row is inserted.
     */
    fun saveBindDevice(
        bindIndex: Int,
        gatewayDbIndex: Int,
        bindNum: Byte,
        channel: Byte,
        devDbIndex1: Int,
        devDbIndex2: Int,
        devDbIndex3: Int,
        devDbIndex4: Int
    ) {
        if (hasBindDevice(bindIndex, gatewayDbIndex, channel.toInt())) {
            updateBindRecord(bindIndex, gatewayDbIndex, bindNum, channel.toInt(), devDbIndex1, devDbIndex2, devDbIndex3, devDbIndex4)
            log("Vesper「更新」了一条绑定信息到数据库中 " + bindIndex + " => " + devDbIndex1 + " " + devDbIndex2 + " " + devDbIndex3 + " " + devDbIndex4 + ", num " + bindNum + " channel " + channel)
        } else {
            insertBindDevice(bindIndex, gatewayDbIndex, bindNum, channel.toInt(), devDbIndex1, devDbIndex2, devDbIndex3, devDbIndex4)
            log("Vesper「插入」了一条绑定信息到数据库中 " + bindIndex + " => " + devDbIndex1 + " " + devDbIndex2 + " " + devDbIndex3 + " " + devDbIndex4 + ", num " + bindNum + " channel " + channel)
        }
    }

    /**
     * Returns the bind number of the row with this gateway, bind index and channel. If rows
     * repeat, the last one wins, and 0 means none was found.
     */
    fun getBindNum(gatewayDbIndex: Int, bindIndex: Int, channel: Byte): Byte {
        var num = 0
        queryAll(
            "BindDeviceTable", null, null,
            QueryData("GatewayInfoIndex", gatewayDbIndex),
            QueryData("BindInfoIndex", bindIndex),
            QueryData("BindChannelInfo", channel)
        )?.let {
            while (it.moveToNext()) {
                num = parseBindDevice(it).bindNum
            }
            it.close()
            if (num != 0) {
                // Numbers above 127 wrap when converted, so a stored 200 is returned as -56.
                return num.toByte()
            }
        }
        return 0
    }

    /**
     * Despite the name, it inserts the scene itself into SceneInfoTable. Device states go through
     * addSceneState.
     */
    fun insertSceneDevice(scene: Scene) {
        var contentValues = ContentValues()
        contentValues.put("AccountInfoIndex", scene.accountDatabaseIndex)
        contentValues.put("SceneInGatewayIndex", scene.num)
        contentValues.put("GatewayInfoIndex", scene.gatewayID)
        contentValues.put("SceneName", scene.name)
        contentValues.put("SceneTempA", scene.params1)
        contentValues.put("SceneTempB", scene.params2)
        contentValues.put("SceneTempC", scene.params3)

        insertRow("SceneInfoTable", contentValues)
    }

    /**
     * Adds a group membership row with zero params and an empty blob.
     */
    fun addGroupDevice(groupIndex: Int, groupNum: Byte, deviceIndex: Int, gatewayIndex: Int) {
        addGroupDevice(groupIndex, groupNum, deviceIndex, gatewayIndex, 0, 0, ByteBuffers.emptyBytes)
    }

    /**
     * Each member is stored as its own row, with the group's per-gateway number repeated in every
     * row. getGroupNum reads it back from any of them.
     */
    fun addGroupDevice(groupIndex: Int, groupNum: Byte, deviceIndex: Int, gatewayIndex: Int, params1: Int, params2: Int, params3: ByteArray) {
        var contentValues = ContentValues()
        contentValues.put("GroupInfoIndex", groupIndex)
        contentValues.put("GroupInGatewayIndex", groupNum)
        contentValues.put("DeviceInfoIndex", deviceIndex)
        contentValues.put("GatewayInfoIndex", gatewayIndex)
        contentValues.put("GroupDevTempA", params1)
        contentValues.put("GroupDevTempB", params2)
        contentValues.put("GroupDevTempC", params3)
        insertRow("GroupDeviceTable", contentValues)
    }

    /**
     * Resolves each member row of the group in the gateway to its device, skipping members whose
     * device row is missing.
     */
    fun getDevicesInGroupsOfGateway(groupIndex: Int, gatewayIndex: Int): ArrayList<Device> {
        val list = ArrayList<Device>()
        queryAll("GroupDeviceTable", null, null, QueryData("GroupInfoIndex", groupIndex), QueryData("GatewayInfoIndex", gatewayIndex))?.let {
            while (it.moveToNext()) {
                var deviceIndex = parseGroupMember(it).deviceDatabaseIndex

                var device = getDeviceByIndex(deviceIndex)
                if (device != null) {
                    list.add(device)
                }
            }
            it.close()
        }
        return list
    }

    /**
     * Every member row carries the group number, so the value from the last row read is returned.
     * It is 0 when the group has no members.
     */
    fun getGroupNum(index: Int): Byte {
        var num: Byte = 0x00
        queryAll("GroupDeviceTable", null, null, QueryData("GroupInfoIndex", index))?.let {
            while (it.moveToNext()) {
                num = parseGroupMember(it).num
            }
            it.close()
        }
        return num
    }

    /**
     * Returns the raw membership rows of a group in every gateway, since only the group index is
     * matched.
     */
    fun getGroupDevicesByGroup(index: Int): ArrayList<GroupMember> {
        val list = ArrayList<GroupMember>()
        queryAll("GroupDeviceTable", null, null, QueryData("GroupInfoIndex", index))?.let {
            while (it.moveToNext()) {
                list.add(parseGroupMember(it))
            }
            it.close()
        }

        return list
    }

    /**
     * Compares name bytes exactly and returns the first match, or null.
     */
    fun findSceneByName(gatewayIndex: Int, accountIndex: Int, name: ByteArray): Scene? {
        val scenes = getSceneListByGateway(gatewayIndex, accountIndex)
        var scene: Scene? = null

        for (item in scenes) {
            if (Arrays.equals(name, item.name)) {
                scene = item
                break
            }
        }

        return scene
    }

    /**
     * Returns the first area whose name bytes equal the given ones, or null.
     */
    fun findAreaByName(name: ByteArray, gatewayDevIndex: Int, accountDevIndex: Int): AreaInfo? {
        val areas = getAreaList(gatewayDevIndex, accountDevIndex)
        var area: AreaInfo? = null

        for (item in areas) {
            if (Arrays.equals(name, item.areaName)) {
                area = item
                break
            }
        }

        return area
    }

    /**
     * Returns the first schedule of the account in the gateway with identical name bytes, or null.
     */
    fun findTimerByName(gatewayIndex: Int, accountIndex: Int, timerName: ByteArray): Timer2? {
        for (item in getScheduleList(gatewayIndex, accountIndex)) {
            if (Arrays.equals(timerName, item.name)) {
                return item
            }
        }
        return null
    }

    /**
     * Removes only the gateway row. Accounts, devices and the other rows tagged with its index
     * remain.
     */
    fun deleteGateway(gateway: GatewayConfig) {
        deleteRows("GatewayInfoTable", QueryData("GatewayInfoIndex", gateway.databaseIndex))
    }

    /**
     * Finds the stored gateway by MAC; the last match's database index is kept. If found, only the
     * four firmware version columns are rewritten. If not, a full row is inserted through
     * updateGatewayInfo.
     */
    fun syncGateway(gateway: GatewayConfig) {
        log("数据库  更新网关")
        var databaseIndex = -0x01
        for ((index, item) in getAllGateways().withIndex()) {
            if (Arrays.equals(gateway.macAddress, item.macAddress)) {
                log("数据库  探测到网关Mac地址一致,其index为" + index)
                log("数据库  原来的数据库的信息为\nSSID : " + item.ssid + "\nIP : " + item.ipAddress + "\nPORT : " + item.port)
                databaseIndex = item.databaseIndex
            }
        }
        if (databaseIndex != -0x01) {
            log("数据库   查询到数据了，准备更新网关")
            var contentValues = ContentValues()
            contentValues.put("STM32Version", gateway.stm32Version)
            contentValues.put("CC2538Version", gateway.cc2538Version)
            contentValues.put("BluetoothVersion", gateway.bluetoothVersion)
            contentValues.put("EnoceanVersion", gateway.wirelessVersion)

            updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", databaseIndex))
            log("数据库  更新数据库网管信息执行完毕更新的行数为")
        } else {
            log("数据库  没有这个网关，插入到数据库")
            updateGatewayInfo(gateway)
        }

    }

    /**
     * Matches by MAC like syncGateway, but rewrites network, name, type and server fields as well
     * as the versions. Missing gateways are inserted through updateGatewayInfo.
     */
    fun syncGatewayFull(gateway: GatewayConfig) {
        log("数据库  更新网关")
        var databaseIndex = -0x01
        for ((index, item) in getAllGateways().withIndex()) {
            if (Arrays.equals(gateway.macAddress, item.macAddress)) {
                log("数据库  探测到网关Mac地址一致,其index为" + index)
                log("数据库  原来的数据库的信息为\nSSID : " + item.ssid + "\nIP : " + item.ipAddress + "\nPORT : " + item.port)
                databaseIndex = item.databaseIndex
            }
        }
        if (databaseIndex != -0x01) {
            log("数据库   查询到数据了，准备更新网关")
            var contentValues = ContentValues()
            contentValues.put("SSID", gateway.ssid)
            contentValues.put("IP", gateway.ipAddress)
            contentValues.put("ServerPort", gateway.port)
            contentValues.put("GatewayTempA", gateway.localPort)
            contentValues.put("STM32Version", gateway.stm32Version)
            contentValues.put("CC2538Version", gateway.cc2538Version)
            contentValues.put("BluetoothVersion", gateway.bluetoothVersion)
            contentValues.put("EnoceanVersion", gateway.wirelessVersion)
            contentValues.put("GatewayName", gateway.gatewayName)

            // domainAndIPList needs at least one entry here. Only that entry's content is stored,
            // and the second and third server slots are written empty.
            contentValues.put("ServerIP1", gateway.domainAndIPList.get(0x00).content)
            contentValues.put("ServerIP2", ByteBuffers.emptyBytes)
            contentValues.put("ServerIP3", ByteBuffers.emptyBytes)
            contentValues.put("GatewayTempB", gateway.useless4)
            contentValues.put("GatewayType", gateway.gatewayType)
            updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", databaseIndex))
            log("数据库  更新数据库网管信息执行完毕更新的行数为")
        } else {
            log("数据库  没有这个网关，插入到数据库")
            updateGatewayInfo(gateway)
        }

    }

    /**
     * Despite the name, this always inserts a new gateway row with every column, including the
     * update flags and building and floor indexes. It needs a non-empty domainAndIPList.
     */
    fun updateGatewayInfo(gateway: GatewayConfig) {
        var contentValues = ContentValues()

        contentValues.put("GatewayType", gateway.gatewayType)
        contentValues.put("GatewayOption", gateway.isCanSearch)
        contentValues.put("GatewayName", gateway.gatewayName)
        contentValues.put("GatewayMac", gateway.macAddress)
        contentValues.put("ServerPort", gateway.port)
        contentValues.put("ServerIPNum", gateway.ipNums)
        contentValues.put("ServerIP1", gateway.domainAndIPList.get(0x00).content)
        contentValues.put("ServerIP2", ByteBuffers.emptyBytes)
        contentValues.put("ServerIP3", ByteBuffers.emptyBytes)
        contentValues.put("ManufacturerID", gateway.factoryID)
        contentValues.put("TypeID", gateway.firmwareID)
        contentValues.put("STM32Version", gateway.stm32Version)
        contentValues.put("CC2538Version", gateway.cc2538Version)
        contentValues.put(
            "BluetoothVersion",
            gateway.bluetoothVersion
        )
        contentValues.put("EnoceanVersion", gateway.wirelessVersion)
        contentValues.put("DeviceUpdate", gateway.deviceUpdate)
        contentValues.put("SceneUpdate", gateway.sceneUpdate)
        contentValues.put("AreaUpdate", gateway.areaUpdate)
        contentValues.put(
            "BindUpdate",
            gateway.bindUpdate
        )
        contentValues.put(
            "AccountUpdate",
            gateway.accountUpdate
        )
        contentValues.put(
            "AccountDevUpdate",
            gateway.accountDeviceUpdate
        )
        contentValues.put(
            "ScheduleUpdate",
            gateway.timerUpdate
        )
        contentValues.put(
            "GroupUpdate",
            gateway.groupUpdate
        )
        contentValues.put("BuildInfoIndex", gateway.buildingDatabaseIndex)
        contentValues.put("FloorInfoIndex", gateway.floorDatabaseIndex)

        val ssid = gateway.ssid
        contentValues.put("SSID", ssid)
        val iP = gateway.ipAddress
        contentValues.put("IP", iP)
        contentValues.put(
            "GatewayTempA",
            gateway.localPort
        )
        contentValues.put(
            "GatewayTempB",
            gateway.params2
        )
        contentValues.put(
            "GatewayTempC",
            gateway.params3
        )
        contentValues.put(
            "GatewayTempD",
            gateway.params4
        )
        contentValues.put(
            "GatewayTempE",
            gateway.params5
        )
        insertRow("GatewayInfoTable", contentValues)

    }

    /**
     * Sets the scene update flag of one gateway row. The other flags stay as they are.
     */
    fun setSceneUpdateFlag(index: Int, value: Int) {
        var contentValues = ContentValues()
        contentValues.put("SceneUpdate", value)
        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", index))
    }

    /**
     * Sets only AreaUpdate on the gateway row found by GatewayInfoIndex.
     */
    fun setAreaUpdateFlag(index: Int, value: Int) {
        var contentValues = ContentValues()
        contentValues.put("AreaUpdate", value)
        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", index))
    }

    /**
     * Sets only BindUpdate on the gateway row.
     */
    fun setBindUpdateFlag(index: Int, value: Int) {
        var contentValues = ContentValues()
        contentValues.put("BindUpdate", value)
        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", index))
    }

    /**
     * Sets only GroupUpdate on the gateway row.
     */
    fun setGroupUpdateFlag(index: Int, value: Int) {
        var contentValues = ContentValues()
        contentValues.put("GroupUpdate", value)
        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", index))
    }

    /**
     * Sets only DeviceUpdate on the gateway row.
     */
    fun setDeviceUpdateFlag(index: Int, value: Int) {
        var contentValues = ContentValues()
        contentValues.put("DeviceUpdate", value)
        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", index))
    }

    /**
     * Sets only ScheduleUpdate on the gateway row.
     */
    fun setScheduleUpdateFlag(index: Int, value: Int) {
        var contentValues = ContentValues()
        contentValues.put("ScheduleUpdate", value)
        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", index))
    }

    /**
     * Writes one value to six of the flags. AccountUpdate and AccountDevUpdate are not part of
     * this set and keep their values.
     */
    fun setAllUpdateFlags(index: Int, flag: Int) {
        var contentValues = ContentValues()
        contentValues.put("AreaUpdate", flag)
        contentValues.put("SceneUpdate", flag)
        contentValues.put("ScheduleUpdate", flag)
        contentValues.put("DeviceUpdate", flag)
        contentValues.put("BindUpdate", flag)
        contentValues.put("GroupUpdate", flag)

        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", index))


    }

    /**
     * Moves all data from the old gateway index to the new one. Accounts already under the new
     * index are deleted first, so only the moved accounts remain there. Eight tables are then
     * re-pointed, and the old gateway row is deleted last.
     */
    fun changeGatewayIndex(oldIndex: Int, newIndex: Int) {
        // This delete has to come before the account update. Run after it, it would also remove
        // the accounts just moved.
        deleteRows("AccountInfoTable", QueryData("GatewayInfoIndex", newIndex))

        var contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("AccountInfoTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("AccountDeviceTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("AreaInfoTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("BindDeviceTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("DeviceInfoTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("GroupDeviceTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("SceneInfoTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        contentValues = ContentValues()
        contentValues.put("GatewayInfoIndex", newIndex)
        updateRows("ScheduleInfoTable", contentValues, QueryData("GatewayInfoIndex", oldIndex))

        // The row for newIndex itself is not touched. Only the old gateway row is removed after
        // its data has moved.
        deleteRows("GatewayInfoTable", QueryData("GatewayInfoIndex", oldIndex))
    }

    /**
     * True when an account with the same number already exists under the account's gateway. Other
     * fields are not compared.
     */
    fun hasAccountByNum(account: Gateway): Boolean {
        var list = getAccountList(account.gatewayDatabaseIndex)
        for (item in list) {
            if (account.num == item.num) { //如果当前网关下存在相同的序号
                return true
            }
        }
        return false
    }

    /**
     * Reads a gateway row into a GatewayConfig. The three server IP blobs go to ip1 to ip3 rather
     * than domainAndIPList. GatewayTempA is read as localPort, the inverse of the writers above.
     */
    fun Cursor.getGateway(): GatewayConfig {
        val gateway = GatewayConfig()
        gateway.databaseIndex = getInt("GatewayInfoIndex")
        gateway.gatewayType = getByte("GatewayType")
        gateway.isCanSearch = getByte("GatewayOption")
        gateway.gatewayName = getByteArray("GatewayName")
        gateway.macAddress = getByteArray("GatewayMac")
        gateway.port = getInt("ServerPort")
        gateway.ipNums = getByte("ServerIPNum")
        gateway.ip1 = getByteArray("ServerIP1")
        gateway.ip2 = getByteArray("ServerIP2")
        gateway.ip3 = getByteArray("ServerIP3")
        gateway.factoryID = getByteArray("ManufacturerID")
        gateway.firmwareID = getByteArray("TypeID")
        gateway.stm32Version = getByteArray("STM32Version")
        gateway.cc2538Version = getByteArray("CC2538Version")
        gateway.bluetoothVersion = getByteArray("BluetoothVersion")
        gateway.wirelessVersion = getByteArray("EnoceanVersion")
        gateway.deviceUpdate = getInt("DeviceUpdate")
        gateway.sceneUpdate = getInt("SceneUpdate")
        gateway.areaUpdate = getInt("AreaUpdate")
        gateway.bindUpdate = getInt("BindUpdate")
        gateway.accountUpdate = getInt("AccountUpdate")
        gateway.accountDeviceUpdate = getInt("AccountDevUpdate")
        gateway.timerUpdate = getInt("ScheduleUpdate")
        gateway.groupUpdate = getInt("GroupUpdate")
        gateway.buildingDatabaseIndex = getInt("BuildInfoIndex")
        gateway.floorDatabaseIndex = getInt("FloorInfoIndex")
        gateway.ssid = getString("SSID")
        gateway.ipAddress = getString("IP")
        gateway.localPort = getInt("GatewayTempA")
        gateway.params2 = getInt("GatewayTempB")
        gateway.params3 = getInt("GatewayTempC")
        gateway.params4 = getInt("GatewayTempD")
        gateway.params5 = getByteArray("GatewayTempE")
        return gateway
    }

    /**
     * Builds a Device or group from a DeviceInfoTable row. DeviceTempA is read into powerRating
     * and DeviceTempB/TempC into params2/params3.
     */
    fun Cursor.getDeviceGroup(): Device {
        val device = Device()
        device.databaseIndex = getInt("DeviceInfoIndex")
        device.gatewayDatabaseIndex = getInt("GatewayInfoIndex")
        // DevInGatewayIndex is stored as an integer but held as bytes in the model. insertDevice
        // converts it back with bytesToShort.
        device.num = ByteUtils.shortToBytes(getInt("DevInGatewayIndex"))

        device.deviceAddress = getByteArray("NwkAddr")
        device.endPoint = getByte("Endpoint")
        device.deviceName = getByteArray("DeviceName")
        device.profileID = getByteArray("ProfileID")
        device.deviceID = getByteArray("DeviceID")
        device.factoryID = getByteArray("ManfacutureID")
        device.firmwareID = getByteArray("TypeID")
        device.deviceVersion = getByteArray("DeviceVersion")
        // parameter blobs shorter than 23 bytes fall back to the defaults
        val rawParams = getByteArray("DeviceParams")
        // Example: a stored 10-byte blob yields ByteBuffers.twentyThreeBytes, and a 30-byte blob
        // is kept as it is.
        device.deviceParams = if (rawParams.size < 23) ByteBuffers.twentyThreeBytes else rawParams
        device.macAddress = getByteArray("DeviceMac")
        device.powerRating = getInt("DeviceTempA")
        device.params2 = getInt("DeviceTempB")
        device.params3 = getByteArray("DeviceTempC")
        return device
    }

    /**
     * The Int overload of getString is a member of Cursor, so this call resolves to the member and
     * not back to this extension. getColumnIndex returns -1 for a missing column, so the column
     * must be in the result set.
     */
    fun Cursor.getString(key: String): String {
        return getString(getColumnIndex(key))
    }

    /**
     * Reads the column as an int. getByte builds on it and then truncates the result to 8 bits.
     */
    fun Cursor.getIntFromByte(key: String): Int {
        return getInt(getColumnIndex(key))
    }

    /**
     * Column lookup by name. It relies on the query selecting every column, which queryTable does
     * by passing null columns.
     */
    fun Cursor.getInt(key: String): Int {
        return getInt(getColumnIndex(key))
    }

    /**
     * Truncates to the low 8 bits. Example: stored 255 gives -1 and 256 gives 0.
     */
    fun Cursor.getByte(key: String): Byte {
        return getIntFromByte(key).toByte()
    }

    /**
     * Returns the column as a raw blob.
     */
    fun Cursor.getByteArray(key: String): ByteArray {
        return getBlob(getColumnIndex(key))
    }

    /**
     * Runs action once per row in order and then closes the cursor. A null cursor does nothing.
     */
    fun forEachRow(cursor: Cursor?, action: (Cursor) -> Unit) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                action(cursor)
            }
            cursor.close()
        }
    }

    /**
     * Chainable put, for writing several values in one expression.
     */
    fun ContentValues.add(key: String, value: Byte): ContentValues {
        put(key, value)
        return this
    }

    /**
     * The blob overload accepts null, which ContentValues stores as SQL NULL.
     */
    fun ContentValues.add(key: String, value: ByteArray?): ContentValues {
        put(key, value)
        return this
    }

    /**
     * Int overload of the chainable put.
     */
    fun ContentValues.add(key: String, value: Int): ContentValues {
        put(key, value)
        return this
    }

    /**
     * String overload of the chainable put.
     */
    fun ContentValues.add(key: String, value: String): ContentValues {
        put(key, value)
        return this
    }

    /**
     * Content comparison, unlike == on arrays, which only checks identity in Kotlin. hasGateway
     * and getDeviceByNetworkAndEndpoint use it.
     */
    fun ByteArray.equal(byteArray: ByteArray): Boolean {
        return Arrays.equals(this, byteArray)
    }

    /**
     * accountName is not part of the query. The first row with this gateway and number is
     * returned, or null.
     */
    fun getAccountByNum(gatewayIndex: Int, accountName: ByteArray, accountNum: Byte): Gateway? {
        var result: Gateway? = null
        val cursor = queryAll("AccountInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayIndex), QueryData("AccountInGatewayIndex", accountNum.toInt()))
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = parseAccount(cursor)
            }
            cursor.close()
        }
        return result
    }

    /**
     * Same lookup as getAccountByNum with the arguments in the other order. It first logs the
     * search keys at error level.
     */
    fun getAccountByNumLogged(accountNum: Byte, gatewayDevIndex: Int): Gateway? {
        Log.e("【数据库】", "数据库查询的条件 AccountNum " + accountNum + "  gatewayDatabaseIndex " + gatewayDevIndex)
        var result: Gateway? = null
        val cursor = queryAll("AccountInfoTable", null, null, QueryData("AccountInGatewayIndex", accountNum), QueryData("GatewayInfoIndex", gatewayDevIndex))
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = parseAccount(cursor)
            }
            cursor.close()
        }
        return result
    }

    /**
     * Loads every schedule of the gateway that ends at the given hour and minute, in all accounts,
     * and excludes timerIndex itself. The flags choose the test. Without isRepeat, any shared
     * weekday slot is a conflict. With isRepeat and isRepeat2, isRepeat3 decides between weekday
     * overlap and any other timer. With isRepeat only, isRepeat3 decides between weekday overlap
     * and no conflict.
     */
    fun hasTimerConflictOnEnd(
        repeatCycle: Byte,
        hour: Byte,
        minute: Byte,
        gatewayIndex: Int,
        timerIndex: Int,
        isRepeat: Boolean,
        isRepeat2: Boolean,
        isRepeat3: Boolean
    ): Boolean {
        var list = ArrayList<Timer2>()
        var set = HashSet<Boolean>()
        queryAll("ScheduleInfoTable", null, null, QueryData("EndingHour", hour), QueryData("EndingMinute", minute), QueryData("GatewayInfoIndex", gatewayIndex))?.let {

            while (it.moveToNext()) {
                list.add(parseTimer(it))
            }
            it.close()
        }

        if (isRepeat) {
            if (isRepeat2) {

                if (list.isNotEmpty()) {
                    if (isRepeat3) {

                        for (scheduleItem in list) {
                            if (scheduleItem.databaseIndex != timerIndex) {
                                set.add(sharesRepeatDay(scheduleItem.getRepeatCycle(), repeatCycle))
                            }
                        }
                    } else {

                        for (scheduleItem in list) {
                            if (scheduleItem.databaseIndex != timerIndex) {
                                // Any other schedule at the same end time counts, whatever its
                                // days. A list containing only the timer being edited adds
                                // nothing, so the result is false.
                                set.add(true)
                            }
                        }
                    }

                } else {

                    set.add(false)
                }

            } else {

                if (isRepeat3) {

                    for (scheduleItem in list) {
                        if (scheduleItem.databaseIndex != timerIndex) {
                            set.add(sharesRepeatDay(scheduleItem.getRepeatCycle(), repeatCycle))
                        }
                    }
                } else {

                    set.add(false)
                }
            }
        } else {

            if (!list.isEmpty()) {

                for (scheduleItem in list) {
                    if (scheduleItem.databaseIndex != timerIndex) {
                        set.add(sharesRepeatDay(scheduleItem.getRepeatCycle(), repeatCycle))
                    }
                }
            } else {

                set.add(false)
            }
        }

        // The set records each comparison's outcome, and one true anywhere makes the answer true.
        return set.contains(true)
    }

    /**
     * Same decision tree as hasTimerConflictOnEnd, applied to schedules that start at the given
     * hour and minute on the gateway.
     */
    fun hasConflictOnStart(
        repeatCycle: Byte,
        hour: Byte,
        minute: Byte,
        gatewayIndex: Int,
        timerIndex: Int,
        isRepeat: Boolean,
        isRepeat2: Boolean,
        isRepeat3: Boolean
    ): Boolean {
        var list = ArrayList<Timer2>()
        var set = HashSet<Boolean>()
        queryAll("ScheduleInfoTable", null, null, QueryData("StartingHour", hour), QueryData("StartingMinute", minute), QueryData("GatewayInfoIndex", gatewayIndex))?.let {

            while (it.moveToNext()) {
                list.add(parseTimer(it))
            }
            it.close()
        }

        if (isRepeat) {
            if (isRepeat2) {

                if (list.isNotEmpty()) {
                    if (isRepeat3) {

                        for (scheduleItem in list) {
                            if (scheduleItem.databaseIndex != timerIndex) {
                                set.add(sharesRepeatDay(scheduleItem.getRepeatCycle(), repeatCycle))
                            }
                        }
                    } else {

                        for (scheduleItem in list) {
                            if (scheduleItem.databaseIndex != timerIndex) {
                                set.add(true)
                            }
                        }
                    }

                } else {

                    set.add(false)
                }

            } else {

                if (isRepeat3) {

                    for (scheduleItem in list) {
                        if (scheduleItem.databaseIndex != timerIndex) {
                            set.add(sharesRepeatDay(scheduleItem.getRepeatCycle(), repeatCycle))
                        }
                    }
                } else {

                    set.add(false)
                }
            }
        } else {

            if (!list.isEmpty()) {

                for (scheduleItem in list) {
                    if (scheduleItem.databaseIndex != timerIndex) {
                        set.add(sharesRepeatDay(scheduleItem.getRepeatCycle(), repeatCycle))
                    }
                }
            } else {

                set.add(false)
            }
        }

        return set.contains(true)

    }

    /**
     * Tests day slots 0 to 6 with ByteUtils.getBit and stops at the first slot set in both.
     * Example: one value with slots 0 and 2 set and another with only slot 2 set gives true. Slot
     * 7 is never checked.
     */
    private fun sharesRepeatDay(dayFlags: Byte, otherDayFlags: Byte): Boolean {
        var hasCommonDay = false
        for (daySlot in 0x00..0x06) {
            val set: Byte = 0x01
            if (ByteUtils.getBit(dayFlags, daySlot) == set && ByteUtils.getBit(otherDayFlags, daySlot) == set) {
                hasCommonDay = true
                break
            }
        }
        return hasCommonDay
    }

    /**
     * Rewrites the number and the four device indexes of the rows keyed by bind index, gateway and
     * channel. Channel, params and blob stay as they were.
     */
    fun updateBindRecord(
        bindIndex: Int,
        gatewayDbIndex: Int,
        bindNum: Byte,
        channel: Int,
        devDbIndex1: Int,
        devDbIndex2: Int,
        devDbIndex3: Int,
        devDbIndex4: Int
    ) {
        var contentValues = ContentValues()
        contentValues.put("BindInGatewayIndex", bindNum)
        contentValues.put("DeviceInfoIndex", devDbIndex1)
        contentValues.put("DeviceInfoIndex2", devDbIndex2)
        contentValues.put("DeviceInfoIndex3", devDbIndex3)
        contentValues.put("DeviceInfoIndex4", devDbIndex4)

        updateRows("BindDeviceTable", contentValues, QueryData("BindInfoIndex", bindIndex), QueryData("GatewayInfoIndex", gatewayDbIndex), QueryData("BindChannelInfo", channel))
    }

    /**
     * Checks whether any device or group in the gateway has exactly this name. It reads every row
     * even after a match.
     */
    fun hasDeviceGroupName(DeviceGroupName: ByteArray, gatewayId: Int): Boolean {
        var result = false
        queryAll("DeviceInfoTable", null, null, QueryData("GatewayInfoIndex", gatewayId))?.let {
            while (it.moveToNext()) {
                if (Arrays.equals(it.getDeviceGroup().deviceName, DeviceGroupName)) {
                    result = true
                }
            }
            it.close()
        }
        return result
    }

    /**
     * Returns the per-device start and end state rows of one stored schedule, found by its
     * ScheduleInfoIndex.
     */
    fun getTimersByFilter(schedule: Timer2): ArrayList<TimerStatusRecord> {
        val list = ArrayList<TimerStatusRecord>()
        queryAll("ScheduleDeviceTable", null, null, QueryData("ScheduleInfoIndex", schedule.databaseIndex))?.let {
            while (it.moveToNext()) {
                list.add(parseScheduleDevice(it))
            }
            it.close()
        }
        return list
    }

    /**
     * Removes every device state row of the schedule. The schedule row stays.
     */
    fun deleteScheduleDevice(schedule: Timer2) {
        deleteRows("ScheduleDeviceTable", QueryData("ScheduleInfoIndex", schedule.databaseIndex))
    }

    /**
     * Inserts an area link for the device or group without checking for an existing one. Binding
     * the same pair twice gives two rows in getAreaDevices.
     */
    fun bindAreaDevice(area: AreaInfo, deviceInfo: Device, params1: Int, params2: Int, params3: ByteArray) {
        var flag = if (deviceInfo.isGroup) {
            "群组"
        } else {
            "设备"
        }
        log("【数据库】要绑定的" + flag + "ID为" + deviceInfo.databaseIndex + "  区域" + area.databaseIndex)

        var contentValues = ContentValues()
        contentValues.put("AreaInfoIndex", area.databaseIndex)
        contentValues.put("DeviceInfoIndex", deviceInfo.databaseIndex)
        contentValues.put("AreaDevTempA", params1)
        contentValues.put("AreaDevTempB", params2)
        contentValues.put("AreaDevTempC", params3)
        insertRow("AreaDeviceTable", contentValues)
    }

    /**
     * SceneTempA and SceneTempB are read as bytes, so stored values above 127 become negative.
     */
    private fun parseScene(cursor: Cursor): Scene {
        var scene = Scene()
        scene.databaseIndex = cursor.getInt("SceneInfoIndex")
        scene.accountDatabaseIndex = cursor.getInt("AccountInfoIndex")
        scene.gatewayID = cursor.getInt("GatewayInfoIndex")
        scene.num = cursor.getByte("SceneInGatewayIndex")
        scene.name = cursor.getByteArray("SceneName")
        scene.params1 = cursor.getByte("SceneTempA")
        scene.params2 = cursor.getByte("SceneTempB")
        scene.params3 = cursor.getByteArray("SceneTempC")
        return scene
    }

    /**
     * Looks a scene up by SceneInfoIndex. If several rows matched, the last one wins, and the
     * result is null when none does.
     */
    fun getScene(sceneId: Int): Scene? {
        var result: Scene? = null
        queryAll("SceneInfoTable", null, null, QueryData("SceneInfoIndex", sceneId))?.let {
            while (it.moveToNext()) {
                result = parseScene(it)
            }
            it.close()
        }

        return result
    }

    /**
     * The settings a gateway took from SetGatewayNamePacket: name, colour-temperature range
     * (GatewayTempB) and device power rating / 10 (GatewayType).
     */
    fun updateGatewayName(gateway: GatewayConfig) {
        // The row is found by gateway.databaseIndex, so the gateway must already be stored.
        // Nothing is inserted when no row matches.
        val contentValues = ContentValues()
        contentValues.put("GatewayName", gateway.gatewayName)
        contentValues.put("GatewayTempB", gateway.params2)
        contentValues.put("GatewayType", gateway.gatewayType)
        updateRows("GatewayInfoTable", contentValues, QueryData("GatewayInfoIndex", gateway.databaseIndex))
    }
}
