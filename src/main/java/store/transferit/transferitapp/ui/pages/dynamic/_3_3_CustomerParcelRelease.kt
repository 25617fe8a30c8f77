/*
 * Renders a screen for finding customer parcels for release, with a filter card above a records
 * table. CustomerRecordsPage holds all filter state: the quick-search text, the start and end
 * date strings, and the mode flag. It passes that state down to FilterCard, which sends edits back
 * through callbacks. Date dialogs return epoch millis, and FilterCard formats them with the shared
 * yyyy-MM-dd pattern, in UTC, before handing them up. Scanner results arrive through a callback
 * registered with ScannerManager on first composition and overwrite the search text.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScanApi
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.transferitapp.ui.AppIcons

/**
 * onHeaderChange takes a title, an icon, an optional action and an optional back. It is invoked
 * once, when the screen first enters composition.
 */
@Composable
fun CustomerParcelRelease(
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ ->}
) {
    CustomerRecordsPage(
        "Customer Parcel for Release", "Parcel Release Records", showIdsEnabled, onHeaderChange,
        ::CustomerParcelReleaseScanCallback, ::CustomerParcelReleaseScanDisposable
    )
}

/**
 * The body of pages 3.1, 3.2 and 3.3: each passes its titles and its scan callback and disposable.
 */
@Composable
internal fun CustomerRecordsPage(
    title: String,
    recordsTitle: String,
    showIdsEnabled: Boolean,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit,
    scanCallback: (MutableState<String>) -> ScanApi.DecodeCallback,
    scanDisposable: () -> DisposableEffectResult
) {
    // Remembered so that every recomposition and the date dialogs share one formatter. The pattern
    // yields strings of a four-digit year, two-digit month and two-digit day joined by dashes.
    val dateFormatter = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    // Computed once and then remembered, so it is not refreshed while the screen stays in
    // composition.
    val today = remember { dateFormatter.format(Date()) }
    val qsState = remember { mutableStateOf("") }
    var qs by qsState
    // Start and end of the date-range filter. Both begin as today, giving a one-day range.
    var ds by remember { mutableStateOf(today) }
    var de by remember { mutableStateOf(today) }
    // When true, the filter shows the text field; when false, it shows the start and end date
    // fields.
    var isQuickSearchMode by remember { mutableStateOf(true) }

    // Keyed on Unit, so the header is set once on entry and not again on recomposition. It passes
    // a null action and no back, so the header's arrow goes back to the dashboard.
    LaunchedEffect(Unit) {
        onHeaderChange(title, AppIcons.add, null, null)
    }

    // Disabled, so it does not consume back presses and they go to the default handling.
    BackHandler(enabled = false) { }

    // Scanned codes go straight into the quick search field
    DisposableEffect(Unit) {
        // Each decoded result replaces the whole search text rather than appending to it. Writing
        // state from here triggers recomposition of the text field.
        ScannerManager.setCallback(scanCallback(qsState))
        ScannerManager.powerOn()
        scanDisposable()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Toggling resets every filter value, whichever mode is entered. Switching from date mode
        // back to search gives an empty search box and a today-to-today range. onDateSelect routes
        // the value by its flag: true writes the start date, false writes the end date.
        FilterCard(
            isQuickSearchMode = isQuickSearchMode,
            qs = qs,
            ds = ds,
            de = de,
            onQsChange = { qs = it },
            onToggleMode = {
                isQuickSearchMode = !isQuickSearchMode
                qs = ""
                ds = today
                de = today
            },
            onDateSelect = { isStart, date -> if (isStart) ds = date else de = date },
            dateFormatter = dateFormatter
        )

        SectionHeader(recordsTitle, false)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The labels contain no "ID", so showIdsEnabled only changes the weights. True
                // gives 0.3, 0.25 and 0.3, and false gives 0.35, 0.25 and 0.4. Row weights are
                // relative, so either set fills the full width.
                TableHeader(showIdsEnabled, listOf("Code", "Date", "Created By"))
                // The table body always renders this empty-state box below the header.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(48.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("No records found", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Keeps no copy of the filter values. Each edit goes out through a callback, and the new value
 * comes back in as a parameter on the next recomposition.
 */
@Composable
internal fun FilterCard(
    isQuickSearchMode: Boolean, qs: String, ds: String, de: String,
    onQsChange: (String) -> Unit, onToggleMode: () -> Unit,
    onDateSelect: (Boolean, String) -> Unit, dateFormatter: SimpleDateFormat
) {
    // Only dialog visibility lives here. Separate flags let each dialog know which end of the
    // range it writes.
    var showStartDatePicker by remember { mutableStateOf(false) }
    var showEndDatePicker by remember { mutableStateOf(false) }
    // The picker's millis are the picked day's midnight in UTC, so they are formatted in UTC.
    val pickedFormatter = remember(dateFormatter) {
        (dateFormatter.clone() as SimpleDateFormat).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the input area whatever width remains after the 48dp toggle button
            // and the 8dp spacing.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (isQuickSearchMode) {
                    OutlinedTextField(
                        value = qs,
                        onValueChange = onQsChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Search") },
                        trailingIcon = {
                            val context = LocalContext.current
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The scan result does not come back through this onClick. It
                                // arrives later through the decode callback the page registers.
                                IconButton(onClick = {
                                    ScannerManager.doScan(context)
                                }) {}
                                // The clear button appears only when there is text. Clicking it
                                // sends an empty string through onQsChange.
                                if (qs.isNotEmpty()) {
                                    IconButton(
                                        onClick = { onQsChange("") },
                                        content = {}
                                    )
                                }
                            }
                        },
                        singleLine = true
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each field opens only its own dialog by setting its own visibility flag.
                        DatePickerField(
                            label = "Start",
                            value = ds,
                            modifier = Modifier.weight(1f),
                            onClick = { showStartDatePicker = true })
                        DatePickerField(
                            label = "End",
                            value = de,
                            modifier = Modifier.weight(1f),
                            onClick = { showEndDatePicker = true })
                    }
                }
            }

            IconButton(
                onClick = onToggleMode,
                modifier = Modifier.size(48.dp)
                    .background(
                        MaterialTheme.colorScheme.secondaryContainer,
                        RoundedCornerShape(8.dp)
                    )
            ) {
                // The icon shows the mode a tap switches to: a calendar while in search mode and a
                // search icon while in date mode.
                Icon(
                    imageVector = if (isQuickSearchMode) AppIcons.calendarMonth else AppIcons.search,
                    contentDescription = "Toggle Filter Mode",
                    tint = MaterialTheme.colorScheme.onSecondaryContainer
                )
            }
        }
    }

    // The picked millis are formatted with the shared pattern in UTC, and true marks them as the
    // start date. Dismissing or confirming clears the flag, which removes the dialog from composition.
    if (showStartDatePicker) {
        CustomDatePickerDialog(
            onDismiss = { showStartDatePicker = false },
            onDateSelected = { millis ->
                onDateSelect(true, pickedFormatter.format(Date(millis)))
            })
    }
    // The same flow as the start dialog, but false routes the formatted date to the end of the
    // range.
    if (showEndDatePicker) {
        CustomDatePickerDialog(
            onDismiss = { showEndDatePicker = false },
            onDateSelected = { millis ->
                onDateSelect(false, pickedFormatter.format(Date(millis)))
            })
    }
}

/**
 * Shows a date string that cannot be typed into; the only way to change it is through onClick.
 */
@Composable
private fun DatePickerField(
    label: String,
    value: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // readOnly blocks typing, so the empty onValueChange never needs to handle input.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
        )
        // Transparent overlay so a tap anywhere on the field opens the picker
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(onClick = onClick)
        )
    }
}

/**
 * Renders the title on the left and, when loading, a small spinner pushed to the right by
 * SpaceBetween.
 */
@Composable
internal fun SectionHeader(title: String, isLoading: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium
        )
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

@Composable
internal fun TableHeader(showIds: Boolean, labels: List<String>) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each label's weight comes from its text. "ID" gets 0.15, and any label not listed falls
        // back to 0.25.
        labels.forEach { lbl ->
            val weight = when (lbl) {
                "ID" -> 0.15f
                "Date" -> 0.25f
                "Code" -> if (showIds) 0.3f else 0.35f
                "Created By" -> if (showIds) 0.3f else 0.4f
                else -> 0.25f
            }
            Text(
                text = lbl,
                modifier = Modifier.weight(weight),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
    // Emitted after the Row as a sibling in the caller's Column, so the row's padding does not
    // inset it.
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline)
}

/**
 * The picker state is created fresh each time the dialog enters composition. Because callers
 * remove the dialog when hidden, it reopens with no selection.
 */
@Composable
private fun CustomDatePickerDialog(onDismiss: () -> Unit, onDateSelected: (Long) -> Unit) {
    val state = rememberDatePickerState()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onDateSelected(it) }
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    ) {
        DatePicker(state = state)
    }
}
