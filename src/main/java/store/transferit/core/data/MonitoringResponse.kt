/*
 * Bundles a success flag, the warehouse name, summary totals and the per-row monitoring items.
 */
package store.transferit.core.data

data class MonitoringResponse(
    val success: Boolean,
    val warehouse_name: String,
    val summary: MonitoringSummary,
    val items: List<MonitoringItem>
)
