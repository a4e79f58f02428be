/*
 * Supplies the month column names that readElectricity reads, in slot order.
 */
package com.branotro.ilightsinv2.data

/**
 * Column names of the per-gateway log database read by GatewayLogDatabase. The tree names
 * no month columns of DeviceElectricityTable, so these twelve names (one blob per month, slot 1 =
 * January, as UsageTracker.loadSlots numbers them) are assumed; a column the file does not have is
 * read as a null blob and skipped.
 */
object DatabaseContract {
    /**
     * Adding 1 makes the names start at 1, so index 0 holds DeviceElectricityMonth1 and index 11
     * holds DeviceElectricityMonth12.
     */
    val ELECTRICITY_COLUMNS: Array<String> = Array(12) { "DeviceElectricityMonth" + (it + 1) }
}
