/*
 * Enumerates the report reasons; each constant carries an internal snake_case string, separate
 * from its Kotlin name.
 */
package com.quaridex.sdk.model

enum class QuariDexReportReason(internal val wireValue: String) {
    HARASSMENT("harassment"),
    INAPPROPRIATE_NAME("inappropriate_name"),
    CHEATING("cheating"),
    SPAM("spam"),
    OTHER("other"),
}
