/*
 * A generic bordered table, and the dispatch record list built on it. RecordTable draws
 * TableHeader, then either the empty message or one row per item. Each row is followed by a
 * divider, and the caller supplies the cells inside a RowScope so they can take weights.
 * RecordList connects FilterCard to the caller's mutable states for the search text, start and end
 * dates, and mode. It then draws a section header and a table of DMDispatchRecord rows, with a tap
 * reporting the record's id.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import store.transferit.core.data.DMDispatchRecord

/**
 * A bordered table: TableHeader's labels, then one row per item (tappable when onRowClick is set),
 * or emptyText when there are none.
 */
@Composable
internal fun <T> RecordTable(
    showIds: Boolean,
    labels: List<String>,
    rows: List<T>,
    onRowClick: ((T) -> Unit)?,
    emptyText: String = "No records found",
    cells: @Composable RowScope.(T) -> Unit
) {
    // A thin outlineVariant border and 8 dp corners frame the header and the rows together.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // The header is always drawn, even when there are no rows.
        Column {
            TableHeader(showIds, labels)
            // When the list is empty, only the message box follows the header, and the row loop
            // below adds nothing.
            if (rows.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(48.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(emptyText, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The clickable modifier is added only when onRowClick is set, so rows without a
            // handler show no ripple. It comes before the padding, so the padded row is the whole
            // tap area.
            rows.forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (onRowClick != null) Modifier.clickable { onRowClick(row) } else Modifier)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) { cells(row) }
                // A divider follows every row, including the last one.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}

/**
 * The record list of 1.2 and 2.1: FilterCard (switching its mode resets the filter to today), the
 * title, and the records with ID (if shown), Code, Date and Created By; a tap opens one by its id.
 */
@Composable
internal fun RecordList(
    title: String,
    isLoading: Boolean,
    showIds: Boolean,
    records: List<DMDispatchRecord>,
    qs: MutableState<String>,
    ds: MutableState<String>,
    de: MutableState<String>,
    isQuickSearchMode: MutableState<Boolean>,
    today: String,
    dateFormatter: SimpleDateFormat,
    cellStyle: TextStyle = LocalTextStyle.current,
    onOpen: (Int) -> Unit
) {
    // The FilterCard is given plain values. Its callbacks write back into the caller's states,
    // which triggers the reload or filtering the caller does with them.
    FilterCard(
        isQuickSearchMode = isQuickSearchMode.value,
        qs = qs.value,
        ds = ds.value,
        de = de.value,
        onQsChange = { qs.value = it },
        onToggleMode = {
            isQuickSearchMode.value = !isQuickSearchMode.value
            qs.value = ""
            ds.value = today
            de.value = today
        },
        onDateSelect = { isStart, date -> if (isStart) ds.value = date else de.value = date },
        dateFormatter = dateFormatter
    )

    // The header takes isLoading along with the title.
    SectionHeader(title, isLoading)

    // With ids shown, "ID" is put in front. The cell weights add up to 1 either way: 0.15 + 0.3 +
    // 0.25 + 0.3 with ids, and 0.35 + 0.25 + 0.4 without.
    val labels = listOf("Code", "Date", "Created By")
    // Weights as TableHeader gives them, so the cells line up under the labels.
    RecordTable(showIds, if (showIds) listOf("ID") + labels else labels, records, { onOpen(it.id) }) { rec ->
        if (showIds) Text(rec.id.toString(), Modifier.weight(0.15f), style = cellStyle)
        // Code narrows from 0.35 to 0.3 to make room for the ID column.
        Text(rec.code, Modifier.weight(if (showIds) 0.3f else 0.35f), style = cellStyle)
        // The date column keeps the same weight in both layouts.
        Text(rec.date_, Modifier.weight(0.25f), style = cellStyle)
        // Created By narrows from 0.4 to 0.3 when the ID column is shown.
        Text(rec.created_by, Modifier.weight(if (showIds) 0.3f else 0.4f), style = cellStyle)
    }
}
