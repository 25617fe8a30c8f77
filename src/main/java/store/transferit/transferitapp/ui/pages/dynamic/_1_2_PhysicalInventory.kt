/*
 * Physical inventory counts. The list shows the sessions found by the filter card (quick search or
 * date range); the header action starts a new session and opens it. A session's details hold its
 * header (date and remarks editable), its shelves and the finalize button. Shelves are added by a
 * scanned or typed shelf code; tapping a shelf opens its items, where a scanned or typed item code
 * is validated, given a quantity and saved.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import store.transferit.core.data.DMDetailItem
import store.transferit.core.data.DMDispatchHeaderResponse
import store.transferit.core.data.DMDispatchRecord
import store.transferit.core.data.PIDetailItem
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.transferitapp.ui.AppIcons

/**
 * onHeaderChange gets the title, an icon, the header action (a new session, on the list) and the
 * back action (to the list, in a session's details).
 */
@Composable
fun PhysicalInventory(
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ -> }
) {
    // The page scope is handed to the details view, so saves and scans started there outlive it.
    val scope = rememberCoroutineScope()
    // Created once, so "today" below is fixed at first composition and does not roll over if the
    // page stays open past midnight.
    val dateFormatter = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val today = remember { dateFormatter.format(Date()) }
    val qs = remember { mutableStateOf("") }
    // The range starts and ends on today, so the first load asks for today's sessions only.
    val ds = remember { mutableStateOf(today) }
    val de = remember { mutableStateOf(today) }
    // Only handed to RecordList; this composable never reads it itself.
    val isQuickSearchMode = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    // An empty string means no alert, and any other text shows the dialog at the bottom.
    val alertMessage = remember { mutableStateOf("") }
    val tableItems = remember { mutableStateOf(emptyList<DMDispatchRecord>()) }
    // Null shows the session list and a number shows that session's details. recordId is a
    // snapshot taken on each recomposition.
    val selectedRecordId = remember { mutableStateOf<Int?>(null) }
    val recordId = selectedRecordId.value

    // Keyed on recordId, so the header switches between the add action on the list and the back
    // action in details.
    LaunchedEffect(recordId) {
        if (recordId == null) {
            onHeaderChange("Physical Inventory", AppIcons.add, {
                // On success addNewRecord sets selectedRecordId, which opens the new session
                // directly.
                scope.launch { addNewRecord(userSession, isLoading, selectedRecordId, alertMessage) }
            }, null)
        } else {
            // Details get no header action, only the back lambda that returns to the list.
            onHeaderChange("Physical Inventory", AppIcons.inventory, null, { selectedRecordId.value = null })
        }
    }

    BackHandler(enabled = recordId != null) { selectedRecordId.value = null }

    // The list reloads whenever a filter value changes and on coming back from a session.
    LaunchedEffect(recordId, qs.value, ds.value, de.value) {
        // The effect still restarts on filter edits while details are open but does nothing then.
        // Returning sets recordId to null, and that triggers the reload.
        if (recordId == null) refreshData(userSession, isLoading, qs, ds, de, tableItems, alertMessage)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        if (recordId != null) {
            // The details composable emits its content straight into this scrolling column.
            PhysicalInventoryDetails(recordId, userSession, alertMessage, scope)
        } else {
            // RecordList receives the filter states themselves and reports the tapped session's id
            // through the lambda.
            RecordList(
                "Inventory Sessions", isLoading.value, showIdsEnabled, tableItems.value, qs, ds, de, isQuickSearchMode, today,
                dateFormatter
            ) { selectedRecordId.value = it }
        }
    }

    // The page and the details view share this dialog, since both write alertMessage.
    if (alertMessage.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { alertMessage.value = "" },
            confirmButton = { TextButton(onClick = { alertMessage.value = "" }) { Text("OK") } },
            text = { Text(alertMessage.value) }
        )
    }
}

/**
 * One session: header, shelves and finalize. Shelf scans go to handleShelfScan while no shelf is
 * open; the open shelf's dialog takes the scanner over for item codes. Work runs in the page's
 * scope, so going back to the list cuts no save or scan short.
 */
@Composable
private fun PhysicalInventoryDetails(
    recordId: Int,
    userSession: UserSession,
    alertMessage: MutableState<String>,
    scope: CoroutineScope
) {
    // Null until the first load; the header card shows only after that, and the finalized check
    // depends on it.
    val header = remember { mutableStateOf<DMDispatchHeaderResponse?>(null) }
    val shelves = remember { mutableStateOf(emptyList<DMDetailItem>()) }
    val isLoading = remember { mutableStateOf(false) }
    val dateInput = remember { mutableStateOf("") }
    val remarksInput = remember { mutableStateOf("") }
    val isSavingHeader = remember { mutableStateOf(false) }
    val isProcessingScan = remember { mutableStateOf(false) }
    val qrInput = remember { mutableStateOf("") }
    val showItemDialog = remember { mutableStateOf(false) }
    val selectedShelf = remember { mutableStateOf<DMDetailItem?>(null) }
    // While the header is not loaded this is false, so the inputs are enabled before the load
    // completes.
    val isFinalized = header.value?.header?.fin == "1"

    // Header and shelves load one after the other. If the header call fails, the shelves are not
    // fetched and the old list stays.
    val loadDetails: suspend () -> Unit = {
        isLoading.value = true
        try {
            header.value = RetrofitClient.instance.getInventoryHeader(recordId)
            shelves.value = RetrofitClient.instance.getInventoryDetailsList(recordId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled load is not reported as an error.
            throw e
        } catch (e: Exception) {
            alertMessage.value = "Load failed: ${e.message}"
        } finally {
            isLoading.value = false
        }
    }
    // Reads the header when called: the registered scanner callback outlives this composition.
    val onShelfScan: (String) -> Unit = { code ->
        if (code.isNotBlank() && header.value?.header?.fin != "1") {
            // handleShelfScan gets loadDetails so it can reload the shelves after a scan.
            scope.launch { handleShelfScan(recordId, code, loadDetails, isProcessingScan, qrInput, alertMessage) }
        }
    }

    // The inputs take the header's values once; later reloads leave unsaved edits alone.
    LaunchedEffect(recordId) {
        // The load completes before the header is read. If it fails, the header stays null and the
        // inputs stay empty.
        loadDetails()
        header.value?.let {
            dateInput.value = it.header.date_
            // A null remark becomes an empty field.
            remarksInput.value = it.remarks ?: ""
        }
    }

    // Keyed on the dialog flag. While the dialog is open this effect sets no callback, and
    // ShelfItemsDialog registers its own.
    DisposableEffect(showItemDialog.value) {
        if (!showItemDialog.value) {
            // The callback also gets showItemDialog and qrInput besides the scan handler.
            ScannerManager.setCallback(PhysicalInventoryDetailsCallback(onShelfScan, showItemDialog, qrInput))
            ScannerManager.powerOn()
        }
        // Returned in both cases, so a flag change disposes the previous registration.
        ScannerCallbackReset()
    }

    // Emitted into the page's scrolling column.
    header.value?.header?.let { h ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(h.code, style = MaterialTheme.typography.titleMedium)
                Text("Date: ${h.date_}")
                Text("Created By: ${h.created_by}")
                // Only a fin value of "1" counts as finalized; any other value, including none,
                // shows Open.
                Text(if (isFinalized) "Status: Finalized" else "Status: Open")
            }
        }
    }
    // The date is free text in yyyy-MM-dd form, and this code does not check it.
    OutlinedTextField(
        value = dateInput.value,
        onValueChange = { dateInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Date") },
        enabled = !isFinalized,
        singleLine = true
    )
    OutlinedTextField(
        value = remarksInput.value,
        onValueChange = { remarksInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Remarks") },
        enabled = !isFinalized
    )
    // loadDetails runs after saveHeader returns, in the same coroutine. The reload leaves the
    // input fields as they are.
    Button(
        onClick = { scope.launch { saveHeader(recordId, isSavingHeader, dateInput, remarksInput, alertMessage); loadDetails() } },
        enabled = !isFinalized && !isSavingHeader.value
    ) { Text("Save Header") }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The keyboard Done action takes the same path as the add button.
        OutlinedTextField(
            value = qrInput.value,
            onValueChange = { qrInput.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Shelf Code") },
            enabled = !isFinalized,
            singleLine = true,
            keyboardActions = KeyboardActions(onDone = { onShelfScan(qrInput.value.trim()) })
        )
        // Disabled once the session is finalized or while a scan is being processed.
        IconButton(
            onClick = { onShelfScan(qrInput.value.trim()) },
            enabled = !isFinalized && !isProcessingScan.value
        ) { Icon(AppIcons.add, contentDescription = "Add Shelf") }
    }

    // The header shows loading during a details reload or a shelf scan.
    SectionHeader("Shelves", isLoading.value || isProcessingScan.value)
    // Tapping a shelf stores it first and then opens the dialog, so the dialog below sees a
    // non-null shelf.
    RecordTable(false, listOf("Shelf", "Qty", "Added"), shelves.value, {
        selectedShelf.value = it
        showItemDialog.value = true
    }) { shelf ->
        Text(shelf.code, Modifier.weight(0.25f))
        // The Qty and Added columns read the courier and time_out fields.
        Text(shelf.courier, Modifier.weight(0.25f))
        Text(shelf.time_out, Modifier.weight(0.25f))
    }

    // No confirmation is asked. A response with sw 1 reloads the details, which sets fin and
    // disables every input.
    Button(
        onClick = { scope.launch { handleFinalize(recordId, userSession, loadDetails, alertMessage) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isFinalized
    ) { Text("Finalize") }

    val shelf = selectedShelf.value
    if (showItemDialog.value && shelf != null) {
        // The dialog is editable only while the session is open.
        ShelfItemsDialog(recordId, shelf, !isFinalized) {
            showItemDialog.value = false
            selectedShelf.value = null
            // Closing reloads the details in the page scope, so the shelf rows reflect changes
            // made in the dialog.
            scope.launch { loadDetails() }
        }
    }
}

/**
 * The items of one shelf. A validated item code becomes the pending item, which is saved with the
 * quantity typed for it.
 */
@Composable
private fun ShelfItemsDialog(
    headerId: Int,
    shelf: DMDetailItem,
    editable: Boolean,
    onDismiss: () -> Unit
) {
    // This scope belongs to the dialog, unlike the page scope used by the details view.
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf(emptyList<PIDetailItem>()) }
    val itemInput = remember { mutableStateOf("") }
    // A non-null code shows the quantity field and the Save button for that item.
    val pendingItemCode = remember { mutableStateOf<String?>(null) }
    val pendingItemName = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    // Dialog errors show inside the dialog in the error color, not in the page alert.
    val statusMessage = remember { mutableStateOf("") }

    // A failed load writes the error to statusMessage and keeps the previous items.
    val loadItems: suspend () -> Unit = {
        try {
            items.value = RetrofitClient.instance.getShelfItems(headerId, shelf.seq)
        } catch (e: Exception) {
            statusMessage.value = "Error: ${e.message}"
        }
    }
    // Blank codes and read-only dialogs are ignored, so scans into a finalized session do nothing.
    val validate: (String) -> Unit = { code ->
        if (code.isNotBlank() && editable) scope.launch {
            try {
                val res = RetrofitClient.instance.validateItem(code)
                if (res.sw == 1) {
                    pendingItemCode.value = code
                    // The response's msg becomes the item name, falling back to the code itself.
                    pendingItemName.value = res.msg ?: code
                    // The code field is cleared only on a valid item; an invalid code stays for
                    // correction.
                    itemInput.value = ""
                    statusMessage.value = ""
                } else {
                    statusMessage.value = res.msg ?: "Invalid Item"
                }
            } catch (e: Exception) {
                statusMessage.value = "Error: ${e.message}"
            }
        }
    }
    val deleteItem: (PIDetailItem) -> Unit = { item ->
        scope.launch {
            try {
                // The ids are sent as strings in the order item seq, shelf seq, header id.
                val res = RetrofitClient.instance.deleteItemFromShelf(
                    listOf(item.seq.toString(), shelf.seq.toString(), headerId.toString())
                )
                // The item list reloads only when sw is 1; otherwise the message, or "Delete
                // Error", shows.
                if (res.sw == 1) loadItems() else statusMessage.value = res.msg ?: "Delete Error"
            } catch (e: Exception) {
                statusMessage.value = "Error: ${e.message}"
            }
        }
    }

    // Keyed on the shelf's seq, so the items are loaded when the dialog opens.
    LaunchedEffect(shelf.seq) { loadItems() }

    // Item scans while the dialog is open; the details screen takes shelf scans back on close.
    DisposableEffect(Unit) {
        // Scans go to validate and itemInput while the dialog is shown.
        ScannerManager.setCallback(ScanCallback(validate, itemInput))
        ScannerCallbackReset()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Shelf ${shelf.code}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (statusMessage.value.isNotEmpty()) {
                    Text(statusMessage.value, color = MaterialTheme.colorScheme.error)
                }
                if (editable) {
                    OutlinedTextField(
                        value = itemInput.value,
                        onValueChange = { itemInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Item Code") },
                        singleLine = true,
                        keyboardActions = KeyboardActions(onDone = { validate(itemInput.value.trim()) }),
                        trailingIcon = {
                            IconButton(onClick = { validate(itemInput.value.trim()) }) {
                                Icon(AppIcons.search, contentDescription = "Check Item")
                            }
                        }
                    )
                }
                // The pending item stays until saveItemAndReload changes it, and a new valid code
                // replaces it.
                pendingItemCode.value?.let { code ->
                    Text("$code - ${pendingItemName.value}", style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = qty.value,
                        onValueChange = { qty.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Quantity") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // Save needs a non-blank quantity. The Number keyboard only suggests digits,
                    // and this code does not check that the text is a number.
                    Button(
                        onClick = {
                            scope.launch {
                                // All pending states are passed in, and the loadItems lambda lets
                                // the call refresh the list.
                                saveItemAndReload(
                                    shelf.seq, headerId, loadItems, isSaving,
                                    pendingItemCode, qty, pendingItemName, statusMessage
                                )
                            }
                        },
                        enabled = qty.value.isNotBlank() && !isSaving.value
                    ) { Text("Save Item") }
                }
                items.value.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.code, style = MaterialTheme.typography.bodyMedium)
                            item.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        // The quantity is shown as the text the server returned.
                        Text(item.qty)
                        if (editable) {
                            IconButton(onClick = { deleteItem(item) }, enabled = !isSaving.value) {
                                Icon(AppIcons.delete, contentDescription = "Delete ${item.code}")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            if (editable) {
                // DeleteShelfAction is built with the shelf, header, onDismiss and states, then
                // called with this dialog's scope.
                TextButton(
                    onClick = { DeleteShelfAction(shelf.seq, headerId, onDismiss, isSaving, statusMessage)(scope) },
                    enabled = !isSaving.value
                ) { Text("Delete Shelf") }
            }
        }
    )
}

/**
 * The loading flag stays raised for the whole request and is reset in finally.
 */
private suspend fun addNewRecord(
    userSession: UserSession,
    isLoading: MutableState<Boolean>,
    selectedRecordId: MutableState<Int?>,
    alertMessage: MutableState<String>
) {
    isLoading.value = true

    try {
        // The new session is created for the session's user and location.
        val res = RetrofitClient.instance.addInventoryRecord(
            userSession.user_id,
            userSession.location
        )

        // On failure the selection is left unchanged and only alertMessage is set.
        selectedRecordId.value = res.id

    } catch (e: Exception) {
        alertMessage.value = "Failed to start session: ${e.message}"
    } finally {
        isLoading.value = false
    }
}

/**
 * Every filter value is read at call time, not captured when the load is scheduled.
 */
private suspend fun refreshData(
    userSession: UserSession,
    isLoading: MutableState<Boolean>,
    qs: MutableState<String>,
    ds: MutableState<String>,
    de: MutableState<String>,
    tableItems: MutableState<List<DMDispatchRecord>>,
    alertMessage: MutableState<String>
) {
    isLoading.value = true

    try {
        // Filter values go in the fixed order qs, ds, de.
        val response = RetrofitClient.instance.getInventoryList(
            listOf(
                qs.value,
                ds.value,
                de.value
            ),
            userSession.user_id,
            userSession.location
        )

        // The whole list is replaced; on failure the previous items stay shown.
        tableItems.value = response

    } catch (e: CancellationException) {
        // A newer filter value replaced this load: no message.
        throw e
    } catch (e: Exception) {
        alertMessage.value = "Load failed: ${e.message}"
    } finally {
        // Runs on success and failure, so loading never stays stuck on.
        isLoading.value = false
    }
}

/**
 * userSession is nullable here, although the page passes a non-null one.
 */
private suspend fun handleFinalize(
    recordId: Int,
    userSession: UserSession?,
    loadDetails: suspend () -> Unit,
    alertMessage: MutableState<String>
) {
    try {
        // A missing session sends user id 0; the second argument is always 1.
        val response = RetrofitClient.instance.finalizeInventory(recordId, 1, userSession?.user_id ?: 0)
        // The response message is shown whether or not sw is 1; "Session finalized" is used when
        // msg is null.
        alertMessage.value = response.msg ?: "Session finalized"
        // Details reload only when sw is 1; the message is shown either way.
        if (response.sw == 1) loadDetails()
    } catch (e: Exception) {
        // Any exception from the call ends up as this message, and the details are not reloaded.
        alertMessage.value = "Finalization Error: ${e.message}"
    }
}
