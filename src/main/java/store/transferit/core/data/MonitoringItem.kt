/*
 * One monitoring row pairing schedule, branch and transport text with parcel, sod and srd counts,
 * plus status strings.
 */
package store.transferit.core.data

data class MonitoringItem(
    val schedule: String,
    val branch: String,
    val transport: String,
    val parcels: Int,
    val sod: Int,
    val srd: Int,
    val dispatch_codes: String,
    val actual_out: String,
    val status: String,
    val type: String
)
