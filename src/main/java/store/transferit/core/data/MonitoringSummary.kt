/*
 * Aggregate counts for a monitoring view: five status counts plus route, parcel, sod and srd
 * totals.
 */
package store.transferit.core.data

data class MonitoringSummary(
    val departed: Int,
    val boarding: Int,
    val delayed: Int,
    val on_time: Int,
    val pending: Int,
    val total_routes: Int,
    val total_parcels: Int,
    val total_sod: Int,
    val total_srd: Int
)
