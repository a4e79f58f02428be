package com.branotro.ilightsinv2.connection

import com.branotro.ilightsinv2.data.DatabaseHelper

/**
 * Looks up the database helper through PacketHandleHelper on every call.
 */
private object DatabaseHelperProvider : () -> DatabaseHelper {
    override fun invoke() = PacketHandleHelper.getApplication2().databaseHelper

}
