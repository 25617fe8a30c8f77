/*
 * Page 2.1: DM dispatch records. The list uses 3.3's filter card (quick search or date range) over
 * a table of records; the header's add action adds a record and opens it. A record's details show its header, a parcel
 * code field that scans and typed codes go through, the remarks and the dispatched parcels, and
 * finalize it.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import store.transferit.core.data.DMDispatchDetails
import store.transferit.core.data.DMDispatchRecord
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScanApi
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.core.data.utils.RemoteLogger
import store.transferit.transferitapp.ui.AppIcons
import store.transferit.transferitapp.ui.pages.ScrollingPage

/**
 * onHeaderChange gets the title, the icon of the header's action, the action, and a back lambda
 * while a record is open (null on the list).
 */
@Composable
fun DMDispatch(
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember keeps a single formatter across recompositions; its yyyy-MM-dd strings are the
    // format that today, ds and de hold and that refreshData sends.
    val dateFormatter = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    // Computed once, when the page enters composition, and then kept; both ends of the date range
    // start at this value, so the first list load covers only today's records.
    val today = remember { dateFormatter.format(Date()) }
    // The list filter, as 3.3 keeps it; refreshData sends qs, ds and de.
    val qs = remember { mutableStateOf("") }
    val ds = remember { mutableStateOf(today) }
    val de = remember { mutableStateOf(today) }
    // Passed to RecordList together with qs, ds, de and today; this page only holds it and never
    // reads it.
    val isQuickSearchMode = remember { mutableStateOf(true) }
    // Set by addNewRecord and refreshData around their requests and shown by RecordList.
    val isLoading = remember { mutableStateOf(false) }
    val tableItems = remember { mutableStateOf(emptyList<DMDispatchRecord>()) }
    // One message for every helper; empty means no dialog.
    val alertMessage = remember { mutableStateOf("") }
    // null shows the list, an id shows that record's details.
    val selectedRecordId = remember { mutableStateOf<Int?>(null) }
    // Null until loadDetails succeeds; it is cleared each time a record opens, so the previous
    // record's card and parcels never appear under the new id.
    val detailsData = remember { mutableStateOf<DMDispatchDetails?>(null) }
    val remarksInput = remember { mutableStateOf("") }
    val qrInput = remember { mutableStateOf("") }
    // Passed to handleDmScan; while it is true, the Add Parcel button is disabled and
    // SectionHeader receives it.
    val isProcessingScan = remember { mutableStateOf(false) }
    // Attached to the Parcel Code field below and handed to handleDmScan.
    val qrFocusRequester = remember { FocusRequester() }

    // Reads selectedRecordId when it runs, not when the lambda was built, and does nothing on the
    // list. It fetches the header and then the parcel lines one after the other, and stores them
    // together only when both calls succeed. On a failure, detailsData keeps its old value, which
    // is null right after a record opens.
    val loadDetails: suspend () -> Unit = {
        val id = selectedRecordId.value
        if (id != null) {
            try {
                val api = RetrofitClient.instance
                val res = api.getDMHeader(id)
                detailsData.value = DMDispatchDetails(res.header, res.remarks, api.getDMDetailsList(id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alertMessage.value = "Failed to load details: ${e.message}"
                RemoteLogger.log("DMDispatch", e, userSession)
            }
        }
    }
    // A scanned or typed parcel code goes to the open record.
    val submitCode: (String) -> Unit = { code ->
        val id = selectedRecordId.value
        if (id != null && code.isNotBlank()) {
            scope.launch {
                handleDmScan(id, code.trim(), userSession, loadDetails, qrFocusRequester, isProcessingScan, qrInput, alertMessage)
            }
        }
    }

    // The header's action adds a record on the list and scans (camera where there is no scanner) in
    // a record, where back returns to the list.
    LaunchedEffect(selectedRecordId.value) {
        // On the list there is no back lambda, so the header offers no back action there.
        if (selectedRecordId.value == null) {
            onHeaderChange("DM Dispatch", AppIcons.add, {
                // On success, addNewRecord sets selectedRecordId to the new id, which restarts
                // this effect and opens the new record.
                scope.launch { addNewRecord(userSession, isLoading, selectedRecordId, alertMessage) }
            }, null)
        } else {
            // The back lambda only clears selectedRecordId; both effects then rerun, and the list
            // reloads.
            onHeaderChange("DM Dispatch", AppIcons.qrCodeScanner, { ScannerManager.doScan(context) }, { selectedRecordId.value = null })
            // The order matters: the old details and code are cleared first, loadDetails suspends
            // until the load ends, and only then are the remarks copied. If the load fails,
            // detailsData is still null, so the remarks field starts empty.
            detailsData.value = null
            qrInput.value = ""
            loadDetails()
            remarksInput.value = detailsData.value?.remarks ?: ""
        }
    }

    // The list reloads when it shows again and whenever the filter changes.
    LaunchedEffect(selectedRecordId.value, qs.value, ds.value, de.value) {
        if (selectedRecordId.value == null) {
            refreshData(userSession, isLoading, qs, ds, de, tableItems, alertMessage)
        }
    }

    // Only while a record is open; on the list, the system back goes to whatever handles it
    // outside this page.
    BackHandler(enabled = selectedRecordId.value != null) { selectedRecordId.value = null }

    // On the list a scan fills the quick search (FilterCard's scan button ends here); in a record
    // it is a parcel code.
    DisposableEffect(Unit) {
        ScannerManager.setCallback(object : ScanApi.DecodeCallback {
            override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi) {
                // The scanner delivers raw bytes; they are read as UTF-8 and trimmed before use.
                val code = String(data, Charsets.UTF_8).trim()
                if (selectedRecordId.value == null) {
                    qs.value = code
                } else {
                    // The code is shown in the field first, so the user sees what was scanned, and
                    // is then submitted.
                    qrInput.value = code
                    submitCode(code)
                }
            }

            // Scanner events other than a decoded code are ignored.
            override fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi) = Unit
        })
        // Powered on only after the callback is in place.
        ScannerManager.powerOn()
        // Its result is the DisposableEffectResult, which runs when the page leaves composition.
        DMDispatchScanDisposable()
    }

    ScrollingPage {
        val recordId = selectedRecordId.value
        if (recordId == null) {
            // The trailing lambda gets the id of the tapped record and opens it.
            RecordList(
                "Dispatch Records", isLoading.value, showIdsEnabled, tableItems.value, qs, ds, de, isQuickSearchMode, today,
                dateFormatter, MaterialTheme.typography.bodySmall
            ) { selectedRecordId.value = it }
        } else {
            val details = detailsData.value
            // The header card waits for the details; until then, only the Parcel Code field shows.
            if (details != null) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(details.header.code, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text("Date: ${details.header.date_}")
                        Text("Created by: ${details.header.created_by}")
                        // Only fin == "1" reads as finalized; any other value shows Open.
                        Text(if (details.header.fin == "1") "Finalized" else "Open")
                    }
                }
            }

            // Composed while the details load too: handleDmScan moves the focus back to it.
            OutlinedTextField(
                value = qrInput.value,
                onValueChange = { qrInput.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(qrFocusRequester),
                label = { Text("Parcel Code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submitCode(qrInput.value) }),
                trailingIcon = {
                    IconButton(onClick = { submitCode(qrInput.value) }, enabled = !isProcessingScan.value) {
                        Icon(AppIcons.add, contentDescription = "Add Parcel")
                    }
                }
            )

            if (details != null) {
                // Editing is local until Save Remarks. Reopening the record resets the field to
                // the saved remarks.
                OutlinedTextField(
                    value = remarksInput.value,
                    onValueChange = { remarksInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Remarks") }
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled while the remarks differ from the saved ones.
                    Button(
                        onClick = { scope.launch { saveDmRemarks(recordId, remarksInput, detailsData, alertMessage) } },
                        enabled = remarksInput.value != (details.remarks ?: "")
                    ) { Text("Save Remarks") }
                    Button(
                        onClick = { scope.launch { handleFinalize(recordId, userSession, loadDetails, alertMessage) } },
                        enabled = details.header.fin != "1"
                    ) {
                        Icon(AppIcons.checkCircle, contentDescription = null)
                        Text("Finalize")
                    }
                }

                // The count is the number of loaded parcel lines; for example, three lines give
                // "Parcels (3)".
                SectionHeader("Parcels (${details.details.size})", isProcessingScan.value)

                // Weights are relative. The five cells total 1.35, so Code gets 0.35/1.35, about
                // 26% of the row, and each other column gets about 18.5%.
                RecordTable(false, listOf("Seq", "Courier", "Code", "Customer", "Time Out"), details.details, null) {
                    TableCell(it.seq.toString(), 0.25f)
                    TableCell(it.courier, 0.25f)
                    TableCell(it.code, 0.35f)
                    // A parcel with no customer shows a blank cell.
                    TableCell(it.customer ?: "", 0.25f)
                    TableCell(it.time_out, 0.25f)
                }
            }
        }
    }

    // There is one message slot, so a later failure replaces an unread message, and dismissing or
    // pressing OK empties it.
    if (alertMessage.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { alertMessage.value = "" },
            confirmButton = { TextButton(onClick = { alertMessage.value = "" }) { Text("OK") } },
            title = { Text("DM Dispatch") },
            text = { Text(alertMessage.value) }
        )
    }
}

/** One cell of a record row, weighted like its label in TableHeader. */
@Composable
private fun RowScope.TableCell(text: String, weight: Float) {
    // The weight only takes effect inside a Row, which is why this is a RowScope extension.
    Text(text, modifier = Modifier.weight(weight), style = MaterialTheme.typography.bodySmall)
}

private suspend fun addNewRecord(
    userSession: UserSession,
    isLoading: MutableState<Boolean>,
    selectedRecordId: MutableState<Int?>,
    alertMessage: MutableState<String>
) {
    // The flag stays on for the whole request; finally clears it whether the request succeeds or
    // fails.
    isLoading.value = true

    try {
        // The new record is created under the signed-in user's id and location from the session.
        val record = RetrofitClient.instance.addDMRecord(
            userSession.user_id,
            userSession.location
        )
        // Opening happens only through this state change: the first LaunchedEffect sees the new id
        // and loads the record.
        selectedRecordId.value = record.id
    } catch (e: Exception) {
        alertMessage.value = "Failed to add record: ${e.message}"
        RemoteLogger.log("DMDispatch", e, userSession)
    } finally {
        isLoading.value = false
    }
}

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

    // The server reads these values by position, so the order qs, ds, de must stay as it is.
    val params = listOf(
        qs.value,
        ds.value,
        de.value
    )

    try {
        val response = RetrofitClient.instance.getDMDispatchList(
            params,
            userSession.user_id,
            userSession.location
        )
        // The response replaces the whole list; rows are never merged.
        tableItems.value = response
    } catch (e: CancellationException) {
        // A newer filter replaced this load: no message.
        throw e
    } catch (e: Exception) {
        alertMessage.value = "Failed to load: ${e.message}"
        RemoteLogger.log("DMDispatch", e, userSession)
        // After a failed load the table shows no rows rather than results for an older filter.
        tableItems.value = emptyList()
    } finally {
        // This also runs on cancellation, so a replaced load cannot leave the loading flag stuck
        // on.
        isLoading.value = false
    }
}

private suspend fun handleFinalize(
    recordId: Int,
    userSession: UserSession?,
    loadDetails: suspend () -> Unit,
    alertMessage: MutableState<String>
) {
    try {
        // With no session, the user id sent falls back to 0.
        val response = RetrofitClient.instance.finalizeTransaction(
            recordId,
            1,
            userSession?.user_id ?: 0
        )
        // The server's message is shown whether or not the finalize worked; the default text is
        // used only when msg is null.
        alertMessage.value = response.msg ?: "Transaction processed"
        // Details reload only when sw is 1, which refreshes the Finalized label and the button
        // states.
        if (response.sw == 1) {
            loadDetails()
        }
    } catch (e: Exception) {
        alertMessage.value = "Finalization failed: ${e.message}"
    }
}
