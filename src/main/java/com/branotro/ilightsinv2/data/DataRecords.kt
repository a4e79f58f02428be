/*
 * Plain mutable holders, one class per link table. Each row is keyed by its own databaseIndex and
 * points at rows of other tables through its other *DatabaseIndex fields. Every field starts at
 * zero or at ByteBuffers.emptyBytes, so a record whose columns were never assigned still has no
 * null field.
 */
package com.branotro.ilightsinv2.data

import com.branotro.ilightsinv2.util.ByteBuffers
import java.io.Serializable

/**
 * Rows of the link tables, filled column by column from a cursor in DatabaseHelper.
 */
object DataRecords {

    /** AccountDeviceTable: a device visible to an account. */
    class AccountDeviceRecord {
        var databaseIndex: Int = 0
        var accountDatabaseIndex: Int = 0
        var deviceDatabaseIndex: Int = 0
        var params1: Int = 0
        var params2: Int = 0
        /**
         * Byte-array fields default to ByteBuffers.emptyBytes instead of null, so readers can take
         * their size without a null check.
         */
        var params3: ByteArray = ByteBuffers.emptyBytes
    }

    /** AreaDeviceTable: a device or group placed in an area. */
    class AreaDeviceRecord {
        var databaseIndex: Int = 0
        var areaDatabaseIndex: Int = 0
        var deviceDatabaseIndex: Int = 0
        var params1: Int = 0
        var params2: Int = 0
        var params3: ByteArray = ByteBuffers.emptyBytes
    }

    /** BindDeviceTable: a binding of the device deviceDatabaseIndex to up to four devices on one channel. */
    class BindPair {
        var databaseIndex: Int = 0
        var deviceDatabaseIndex: Int = 0
        /**
         * The four bind targets are separate fields, not an array, and nothing in this class ties
         * bindNum to how many of them hold a value.
         */
        var bindDatabaseIndex1: Int = 0
        var bindDatabaseIndex2: Int = 0
        var bindDatabaseIndex3: Int = 0
        var bindDatabaseIndex4: Int = 0
        var gatewayDatabaseIndex: Int = 0
        var bindNum: Int = 0
        var params1: Int = 0
        var params2: Int = 0
        var params3: ByteArray = ByteBuffers.emptyBytes
        var channel: Int = 0
    }

    /** GroupDeviceTable: a device that is a member of a group. */
    class GroupMember {
        var databaseIndex: Int = 0
        /**
         * num is a Byte, unlike the Int fields around it, so an Int assigned through toByte keeps
         * only its low 8 bits; for example 300 becomes 44.
         */
        var num: Byte = 0
        var deviceDatabaseIndex: Int = 0
        var groupDatabaseIndex: Int = 0
        var gatewayDatabaseIndex: Int = 0
        var params1: Int = 0
        var params2: Int = 0
        var params3: ByteArray = ByteBuffers.emptyBytes
    }

    /** SceneDeviceTable: the state a device (or, with sceneFlag 2, a timer) takes in a scene. */
    class SceneDeviceEntry : Serializable {
        /**
         * Only this record implements Serializable, so it alone can be written by Java
         * serialization; all of its fields are Int or ByteArray, which serialize with no extra
         * code.
         */
        var databaseIndex: Int = 0
        var sceneDatabaseIndex: Int = 0
        var deviceDatabaseIndex: Int = 0
        var sceneFlag: Int = 0
        var sceneState: ByteArray = ByteBuffers.emptyBytes
        var params1: Int = 0
        var params2: Int = 0
        var params3: ByteArray = ByteBuffers.emptyBytes
    }

    /** ScheduleDeviceTable: the start and end state of a device in a timer. */
    class TimerStatusRecord {
        var databaseIndex: Int = 0
        var deviceDatabaseIndex: Int = 0
        var timerDatabaseIndex: Int = 0
        /**
         * Start and end states are separate arrays with no length check here; one that is never
         * assigned stays the empty array.
         */
        var startStatus: ByteArray = ByteBuffers.emptyBytes
        var finishStatus: ByteArray = ByteBuffers.emptyBytes
        var params1: Int = 0
        var params2: Int = 0
        var params3: ByteArray = ByteBuffers.emptyBytes
    }
}
