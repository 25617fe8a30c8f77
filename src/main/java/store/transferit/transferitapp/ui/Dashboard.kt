package store.transferit.transferitapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import store.transferit.core.data.MonitoringItem
import store.transferit.core.data.MonitoringResponse
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.transferitapp.ui.pages.dynamic.SectionHeader
import store.transferit.transferitapp.ui.pages.dynamic.RecordTable

/**
 * The page menu as cards, then the delivery monitoring of the user's warehouse.
 */
@Composable
internal fun Dashboard(user: UserSession, onOpenPage: (Double) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        pageMenu.forEach { group ->
            SectionHeader(group.group, false)
            group.items.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { item ->
                        ElevatedCard(
                            onClick = { onOpenPage(item.id) },
                            enabled = item.enabled,
                            modifier = Modifier.weight(1f)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(item.id.toString(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                                Text(item.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    // Keeps a lone last card at half width.
                    if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
        DeliveryMonitoring(user.warehouse)
    }
}

/**
 * Loads getMonitoringData for the warehouse on entry; while loading the section header shows
 * its spinner, a failure shows its message.
 */
@Composable
private fun DeliveryMonitoring(warehouse: Int) {
    var monitoring by remember { mutableStateOf<MonitoringResponse?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(warehouse) {
        isLoading = true
        errorMessage = null
        try {
            val response = RetrofitClient.instance.getMonitoringData(warehouse)
            if (response.success) monitoring = response else errorMessage = "No monitoring data for this warehouse"
        } catch (e: Exception) {
            errorMessage = "Load failed: ${e.message}"
        } finally {
            isLoading = false
        }
    }

    val data = monitoring
    SectionHeader(if (data != null) "Delivery Monitoring: ${data.warehouse_name}" else "Delivery Monitoring", isLoading)
    errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (data == null) return

    val summary = data.summary
    listOf(
        "Routes" to summary.total_routes, "Parcels" to summary.total_parcels, "Pending" to summary.pending,
        "Boarding" to summary.boarding, "Departed" to summary.departed, "On Time" to summary.on_time,
        "Delayed" to summary.delayed, "SOD" to summary.total_sod, "SRD" to summary.total_srd
    ).chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (label, count) ->
                Card(modifier = Modifier.weight(1f)) {
                    Column(modifier = Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(count.toString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(label, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }

    RecordTable(false, listOf("Schedule", "Branch", "Parcels", "Status"), data.items, null, "No schedules") {
        MonitoringCells(it)
    }
}

/**
 * One schedule in the header's four 0.25 columns, each with its detail below in small text.
 */
@Composable
private fun RowScope.MonitoringCells(item: MonitoringItem) {
    listOf(
        item.schedule to item.actual_out,
        item.branch to item.transport,
        item.parcels.toString() to "SOD ${item.sod} / SRD ${item.srd}",
        item.status to item.type
    ).forEach { (main, detail) ->
        Column(modifier = Modifier.weight(0.25f)) {
            Text(main, style = MaterialTheme.typography.bodyMedium)
            Text(detail, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
