/*
 * Reads device-state and electricity rows from an existing gateway log database into
 * DeviceStatePacket and UsageTracker objects. Each public read gets a cursor from query, which
 * passes its filters to runQuery. forEachRow then applies a mapper to every row, either
 * mapDeviceState or readElectricity. The mappers pull columns by name through getBlobColumn and
 * getIntColumn. Both public methods fill a fresh list, print and swallow any exception, and close
 * the cursor in finally. Every query shares the single database handle set in init.
 */
package com.branotro.ilightsinv2.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.DeviceStatePacket
import com.branotro.ilightsinv2.util.UsageTracker

/**
 * Wraps a database file that must already exist on disk; onCreate and onUpgrade build nothing, so
 * every read goes through the handle opened in init.
 */
class GatewayLogDatabase(
    context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?,
    version: Int
) :
    SQLiteOpenHelper(context, name, factory, version) {
    /**
     * Assigned only in init and only when the file exists; every query dereferences it with !!.
     */
    private var database: SQLiteDatabase? = null

    /**
     * The file is opened directly, not through getWritableDatabase, so it is used as found. If it
     * is missing, database stays null and the query methods throw when they dereference it.
     */
    init {
        // 【一】 获取数据库对象
        val dbFile = context.getDatabasePath(name)
        if (dbFile.exists()) {
            Log.d("d", "数据库已存在")
            // OPEN_READWRITE is passed without a create flag, so this call opens only the file
            // found at the path getDatabasePath gives for name and never creates one.
            database = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        }
    }

    /**
     * Left empty because no call in this class goes through getWritableDatabase or
     * getReadableDatabase, and only those run these callbacks.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
    }

    override fun onUpgrade(
        sqLiteDatabase: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
    }


    /**
     * Builds a selection from the filters, for example two filters give "a = ? and b = ?" with
     * both values bound as arguments. With no filters the selection is an empty string and every
     * row comes back.
     */
    private fun runQuery(
        table: String,
        isAnd: Boolean,  //sql条件之间的关系是AND还是OR
        projection: Array<String>?,
        sortOrder: String?,
        vararg fields: QueryData
    ): Cursor? {
        val projectionHoder = StringBuilder("")
        val selectionHoder = ArrayList<String>()

        val condition = when (isAnd) {
            true -> "and"
            false -> "or"
        }
        // Each column name is pasted into the SQL text as it is, and only the values are bound as
        // arguments.
        if (fields.isNotEmpty()) {
            // isFirst keeps the joiner off the first filter; for example, filters a=1 and b=2 with
            // isAnd false give "a = ? or b = ?" with the arguments "1" and "2".
            var isFirst = true
            fields.forEach {
                if (isFirst) {
                    projectionHoder.append("${it.key} = ?")
                    isFirst = false
                } else {
                    projectionHoder.append(" $condition ${it.key} = ?")
                }
                // Every value is bound as its toString text, so an Int 5 is passed as "5".
                selectionHoder.add(it.value.toString())
            }
        }
        return database!!.query(
            table,
            projection,
            projectionHoder.toString(),
            selectionHoder.toTypedArray(),
            null,
            null,
            sortOrder
        )
    }

    /**
     * Every filter is joined with AND; runQuery is reached with OR only by calling it directly.
     */
    private fun query(
        table: String,
        projection: Array<String>? = null,
        sortOrder: String? = null,
        vararg fields: QueryData
    ): Cursor? {
        // The spread operator *fields forwards the vararg array so the filters reach runQuery as
        // separate arguments, not as one nested array.
        return runQuery(
            table,
            true,
            projection = projection, sortOrder = sortOrder, fields = *fields
        )
    }

    /**
     * The cursor is closed once the rows run out. If action throws, it stays open here, and the
     * callers close it again in their finally blocks.
     */
    private fun forEachRow(cursor: Cursor?, action: (Cursor) -> Unit) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                action(cursor)
            }
            cursor.close()
        }
    }

    /**
     * Too-short or missing blobs are replaced with the shared ByteBuffers arrays, so the header is
     * at least 8 bytes and the payload at least 18.
     */
    private fun mapDeviceState(cursor: Cursor): DeviceStatePacket {
        val packet = DeviceStatePacket()
        // MAC address
        val macaddr = getBlobColumn(cursor, "DeviceStateMacAddress")
        // A blob of 8 bytes or more is kept whole, not trimmed to 8.
        packet.header = if (macaddr == null || macaddr.size < 8) ByteBuffers.eightBytes else macaddr
        // endpoint
        packet.ignoreByte(getIntColumn(cursor, "DeviceStateEndpoint").toByte())
        // date time
        val endString = cursor.getString(cursor.getColumnIndex("DeviceStateDateTime"))
        // For strings of 20 or more characters, the last character is dropped and every "-"
        // becomes ".". For example "2020-01-02 03:04:05Z" becomes "2020.01.02 03:04:05". Shorter
        // strings leave deviceId unset.
        if (endString != null && endString.isNotEmpty() && endString.length >= 20) {
            val string = endString.substring(0, endString.length - 1).replace("-", ".")
            packet.deviceId = string
        }
        // device type
        val typeIndex = getIntColumn(cursor, "DeviceStateType")
        // A missing type column stores -1 here; unlike the values in readElectricity, nothing
        // clamps it.
        packet.index = typeIndex

        // device packet payload
        val tempstate = getBlobColumn(cursor, "DeviceStateValue")
        // Payloads of 18 bytes or more are stored at their full length; only shorter or missing
        // ones are replaced.
        packet.setPayload(if (tempstate == null || tempstate.size < 18) ByteBuffers.eighteenBytes else tempstate)
        return packet
    }

    /**
     * Returns null when the column is absent, so callers can fall back to a default blob.
     */
    private fun getBlobColumn(cursor: Cursor, name: String): ByteArray? {
        val index = cursor.getColumnIndex(name)
        return if (index < 0) null else cursor.getBlob(index)
    }

    /**
     * Returns -1 when the column is absent. readElectricity clamps this to 0.
     */
    private fun getIntColumn(cursor: Cursor, name: String): Int {
        val index = cursor.getColumnIndex(name)
        return if (index < 0) -1 else cursor.getInt(index)
    }


    /**
     * On any exception the rows mapped so far are kept and the rest are skipped. The list is never
     * null.
     */
    fun getDeviceStates(): ArrayList<DeviceStatePacket> =
        ArrayList<DeviceStatePacket>().apply {
            // Inside apply, this is a nullable Cursor. forEachRow skips a null cursor, and close
            // runs only on a non-null one. Closing a cursor that forEachRow has already closed has
            // no effect under the Closeable contract.
            query("DeviceStateTable").apply {
                try {
                    forEachRow(this) {
                        add(mapDeviceState(it))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    this?.close()
                }
            }
        }

    /**
     * A missing or negative year or power value becomes 0, so both counts are always 0 or more.
     */
    private fun readElectricity(cursor: Cursor): UsageTracker =
        UsageTracker().let { usage ->
            // read year
            usage.count = getIntColumn(cursor, "DeviceElectricityYear")
            if (usage.count < 0) {
                usage.count = 0
            }
            // read power
            usage.scale = getIntColumn(cursor, "DeviceElectricityReserveInt")
            // The raw value is logged before it is clamped, so a missing column logs -1.
            logInfo("功率： ${usage.scale}")
            if (usage.scale < 0) {
                usage.scale = 0
            }

            // read device mac address
            val macAddr = getBlobColumn(cursor, "DeviceElectricityMacAddress")
            usage.buffer = (if (macAddr == null || macAddr.size < 8) ByteBuffers.eightBytes else macAddr)
            // one blob column per slot, slots numbered from 1
            var index = 0
            // Slot numbers follow the order of ELECTRICITY_COLUMNS, so changing that order moves
            // data between slots. A missing column passes a null blob for its slot.
            for (e in DatabaseContract.ELECTRICITY_COLUMNS) {
                index++
                val eArr = getBlobColumn(cursor, e)
                // loadSlots is called for every one of the twelve columns on each row, including
                // those whose blob is null.
                usage.loadSlots(index, eArr)
            }
            // let returns this same tracker once all twelve slots have been loaded.
            usage
        }

    /**
     * As with getDeviceStates, a failing row ends the read and the rows read before it are
     * returned.
     */
    fun getElectricityList(): ArrayList<UsageTracker> =
        ArrayList<UsageTracker>().apply {
            // No sortOrder is passed, so the list follows whatever row order SQLite returns.
            query("DeviceElectricityTable").apply {
                try {
                    forEachRow(this) {
                        add(readElectricity(it))
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    this?.close()
                }
            }
        }

    /**
     * Writes every message at info level under one fixed tag; readElectricity uses it to log the
     * power value.
     */
    fun logInfo(content: String) {
        Log.i("【数据库】", content)
    }
}
