/*
 * Renders the sourcing page: the latest items or the results of a search, and one chosen item's
 * details with a button that prints its label. The list and detail state lives here and is handed
 * to refreshSourcingData and fetchSourcingDetails, which fill it from the server. Scanned codes
 * replace the search text and run the search.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import store.transferit.core.data.SearchResult
import store.transferit.core.data.SessionManager
import store.transferit.core.data.SourcingItem
import store.transferit.core.data.UserSession
import store.transferit.core.data.printer.NiimbotPrinterManager
import store.transferit.core.data.printer.PrinterManager
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.transferitapp.ui.AppIcons
import store.transferit.transferitapp.ui.pages.ScrollingPage

/**
 * The header's action reloads the latest items and the open item or the current search.
 */
@Composable
fun Sourcing(
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once for the page's lifetime; its only use here is supplying the paper size to
    // the ESC/POS print path.
    val sessionManager = remember { SessionManager(context) }
    val isLoading = remember { mutableStateOf(false) }
    // The latest items and the search results are kept in separate lists, so clearing the search
    // text switches the table back to the latest items without another request.
    val latestItems = remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    // While this is null the page shows the search card and table; any id switches the page to
    // that item's detail cards.
    val selectedItemId = remember { mutableStateOf<Int?>(null) }
    // Details of the open item; every entry is rendered as its own card with its own print button.
    val sourcingItems = remember { mutableStateOf<List<SourcingItem>>(emptyList()) }
    val searchTerm = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    // A non-null value opens the preview dialog at the bottom of the page; the delegated property
    // lets the coroutine and dialog buttons assign it directly.
    var labelPreview by remember { mutableStateOf<NiimbotPrinterManager.LabelData?>(null) }

    // Each call launches in the page scope, so the lambda can be handed as a plain callback to the
    // header, the search field and the scanner; all six state holders go along for
    // refreshSourcingData to read and fill.
    val refresh: () -> Unit = {
        scope.launch { refreshSourcingData(isLoading, latestItems, selectedItemId, sourcingItems, searchTerm, results) }
    }
    // Closing the open item makes refreshSourcingData run the search instead of reloading it.
    val search: () -> Unit = {
        selectedItemId.value = null
        refresh()
    }
    // Emptying the details as well as the id means any later opened item starts from an empty list
    // rather than the previous item's cards.
    val closeItem: () -> Unit = {
        selectedItemId.value = null
        sourcingItems.value = emptyList()
    }

    // The header's back closes an open item first; with none open it leaves the page.
    val itemOpen = selectedItemId.value != null
    // Keyed on the boolean rather than the id, so the header is sent again only when an item opens
    // or closes, not when one item replaces another.
    LaunchedEffect(itemOpen) {
        // The refresh action stays the same in both views; only the back lambda differs.
        onHeaderChange("Sourcing", AppIcons.refresh, refresh, if (itemOpen) closeItem else null)
    }
    // Keyed on Unit, so the first load runs once when the page enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) {
        refreshSourcingData(isLoading, latestItems, selectedItemId, sourcingItems, searchTerm, results)
    }

    // The callback is installed once; a scan reaches search() through this lambda.
    DisposableEffect(Unit) {
        ScannerManager.setCallback(ScanCallback({ search() }, searchTerm))
        ScannerManager.powerOn()
        // Clearing the callback on dispose stops scans from calling into a page that has left
        // composition.
        onDispose { ScannerManager.setCallback(null) }
    }

    // With no item open this handler is disabled, so system back falls through to whatever handles
    // it outside the page.
    BackHandler(enabled = itemOpen, onBack = closeItem)

    // ESC/POS prints at once; the label printer shows its label for confirmation first.
    val printLabel: (SourcingItem) -> Unit = { item ->
        if (PrinterManager.isConnected()) {
            // This branch is checked first, so when both printers are connected the ESC/POS
            // printer wins and no preview is shown; a null supplier code is sent as an empty
            // string.
            PrinterManager.printLabelDirect(
                item.code, item.suggested_srp, item.description, item.supplier_code ?: "",
                item.mininmum_order, item.color, item.size, sessionManager.getPaperSize()
            )
        } else if (NiimbotPrinterManager.isConnected.value) {
            // Label generation runs as a suspend call, so it needs the page scope.
            scope.launch {
                labelPreview = NiimbotPrinterManager.generateLabelData(labelElements(item))
                // A null result leaves labelPreview null, so no dialog opens and only the toast
                // reports the failure.
                if (labelPreview == null) Toast.makeText(context, "Label could not be made", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Reached when neither printer reports a connection.
            Toast.makeText(context, "No printer connected", Toast.LENGTH_SHORT).show()
        }
    }

    ScrollingPage {
        if (selectedItemId.value == null) {
            // The search card only exists in the list view; opening an item hides it until the
            // item is closed.
            Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                OutlinedTextField(
                    value = searchTerm.value,
                    onValueChange = { searchTerm.value = it },
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    label = { Text("Search") },
                    trailingIcon = {
                        IconButton(onClick = search) { Icon(AppIcons.search, contentDescription = "Search") }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    singleLine = true
                )
            }

            // An empty search shows the latest items.
            val searching = searchTerm.value.isNotEmpty()
            SectionHeader(if (searching) "Search Results" else "Latest Items", isLoading.value)
            // For example, typing "a" switches the table to results even before a search runs,
            // showing whatever results the last search left.
            val items = if (searching) results.value else latestItems.value
            // The row click does not set selectedItemId itself; it empties the old details and
            // hands the id and the selection state to fetchSourcingDetails.
            RecordTable(showIdsEnabled, if (showIdsEnabled) listOf("ID", "Item") else listOf("Item"), items, { result ->
                sourcingItems.value = emptyList()
                scope.launch { fetchSourcingDetails(result.id, isLoading, selectedItemId, sourcingItems) }
            }, "No items found") { result ->
                // Weights match TableHeader's for "ID" and any other label.
                if (showIdsEnabled) Text(result.id.toString(), modifier = Modifier.weight(0.15f))
                // Weights are relative among weighted children: with IDs shown, 0.15 and 0.25
                // split the row 37.5% to 62.5%; alone, the text takes the whole row.
                Text(result.text, modifier = Modifier.weight(0.25f))
            }
        } else {
            SectionHeader("Item Details", isLoading.value)
            // The message is held back while loading, so it does not flash during a fetch that is
            // about to return rows.
            if (sourcingItems.value.isEmpty() && !isLoading.value) {
                Text("No details found", style = MaterialTheme.typography.bodyMedium)
            }
            sourcingItems.value.forEach { item ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        DetailRow("Code", item.code)
                        DetailRow("Description", item.description)
                        DetailRow("Suggested SRP", item.suggested_srp)
                        DetailRow("Availability", item.availability)
                        DetailRow("Minimum Order", item.mininmum_order)
                        DetailRow("Color", item.color)
                        DetailRow("Size", item.size)
                        // Shown as "---" when absent, while the printed label drops the supplier
                        // line altogether.
                        DetailRow("Supplier Code", item.supplier_code ?: "---")
                        // Prints the item of this card only, through whichever printer path
                        // printLabel picks.
                        Button(onClick = { printLabel(item) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            Icon(AppIcons.print, contentDescription = null)
                            Text("Print Label", modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
    }

    // The preview stays until Print or Cancel clears it; Print calls executePrint before closing.
    labelPreview?.let { label ->
        AlertDialog(
            onDismissRequest = { labelPreview = null },
            title = { Text("Label Preview") },
            text = {
                label.previewBitmap?.let {
                    // When previewBitmap is null the dialog shows no image, yet Print stays
                    // available.
                    Image(it.asImageBitmap(), contentDescription = "Label preview", modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    NiimbotPrinterManager.executePrint(label)
                    labelPreview = null
                }) { Text("Print") }
            },
            dismissButton = { TextButton(onClick = { labelPreview = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Places the bold label at the left edge and its value at the right edge of one row.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The item on a 40 by 25 mm label: code, description, price, order details and supplier code. */
private fun labelElements(item: SourcingItem) = listOfNotNull(
    NiimbotPrinterManager.LabelElement("code", item.code, 1f, 1f, 38f, 5f, 3.5f, isBold = true),
    NiimbotPrinterManager.LabelElement("description", item.description, 1f, 6.5f, 38f, 6f, 2.5f),
    NiimbotPrinterManager.LabelElement("price", "SRP ${item.suggested_srp}", 1f, 13f, 38f, 5f, 3.5f, isBold = true),
    NiimbotPrinterManager.LabelElement("details", "Min ${item.mininmum_order} · ${item.color} · ${item.size}", 1f, 18.5f, 38f, 3f, 2.2f),
    item.supplier_code?.takeIf { it.isNotBlank() }?.let {
        // A null or blank supplier code yields null here, which listOfNotNull drops, so the label
        // has four or five elements.
        NiimbotPrinterManager.LabelElement("supplier", it, 1f, 21.5f, 38f, 3f, 2.2f)
    }
)
