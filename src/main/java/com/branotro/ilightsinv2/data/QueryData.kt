package com.branotro.ilightsinv2.data

/**
 * One "key = ?" condition of a query, update or delete; the value is bound as its toString() text.
 */
class QueryData(val key: String, val value: Any)
