/*
 * Wraps one integer database index so it can be serialized and passed on.
 */
package com.branotro.ilightsinv2.message

import java.io.Serializable

class DatabaseIndexMessage(databaseIndex: Int) : Serializable {
    /**
     * Declared var, so a receiver can reassign the index after construction.
     */
    var databaseIndex = databaseIndex
}
