/*
 * Renders the parcel dispatch screen in three parts chosen by tabs: dispatch search and print, UPL
 * (unregistered parcel label) search, print and creation, and direct receiving. All state lives in
 * ParcelDispatch so each part keeps its search and selection while another part shows. The scanner
 * callback follows the shown part: scans fill the dispatch or UPL search, or drive
 * DirectReceivingCallback on the receiving part.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import store.transferit.core.data.ParcelDispatchDetails
import store.transferit.core.data.ParcelSimpleInfo
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.SearchResult
import store.transferit.core.data.SessionManager
import store.transferit.core.data.UserSession
import store.transferit.core.data.printer.PrinterManager
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.transferitapp.ui.AppIcons
import store.transferit.transferitapp.ui.pages.ScrollingPage

// No API lists the UPL item types; the server knows them by these ids.
private val uplItemTypes = listOf(SearchResult(1, "Parcel"), SearchResult(2, "Document"), SearchResult(3, "Box"))

/**
 * onHeaderChange takes the title, the action icon, the action (it reloads the shown part's list)
 * and a back lambda: set while a details card is open, null otherwise.
 */
@Composable
fun ParcelDispatch(
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ -> }
) {
    // The context is read on every composition, but remember builds SessionManager from the first
    // one only; the same instance later supplies the paper size for each print.
    val context = LocalContext.current
    // Every network call started from this page runs in this scope. That covers part fetches,
    // opening details, creating a UPL and receiving. Compose cancels the scope when ParcelDispatch
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val sessionManager = remember { SessionManager(context) }
    // Collecting PrinterManager.progress as state recomposes PrintProgressRow on each progress
    // update, so a running job's count stays current on every tab.
    val printProgress by PrinterManager.progress.collectAsState()
    // Tab 0 is Dispatch and tab 1 is UPL; any other value falls to the receiving branches of each
    // when below.
    var tab by remember { mutableIntStateOf(0) }
    // Bumped by the header action; the list searches are keyed on it, so they run again.
    var refreshKey by remember { mutableIntStateOf(0) }
    // A non-null value shows the warning dialog. Every failure path writes here, so a later
    // failure replaces an undismissed earlier message rather than stacking.
    val alertMessage = remember { mutableStateOf<String?>(null) }

    // Parcel dispatch
    val pdQuery = remember { mutableStateOf("") }
    // A successful search replaces the whole list. A failed one leaves the previous results shown
    // beside the alert.
    var pdResults by remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    // While this is non-null the dispatch part shows a details card instead of the search, and
    // closeDetails offers a back action.
    var pdDetails by remember { mutableStateOf<ParcelDispatchDetails?>(null) }
    // Passed to ResultsTable, which hands it to SectionHeader as the loading flag.
    var pdLoading by remember { mutableStateOf(false) }

    // UPL
    val uplQuery = remember { mutableStateOf("") }
    // UPL results follow the same rules as pdResults: replaced whole on success, kept on failure.
    var uplResults by remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    // Takes precedence over the create form and the search below. A successful create sets it, so
    // the new record's card shows first.
    var uplDetails by remember { mutableStateOf<ParcelDispatchDetails?>(null) }
    var uplLoading by remember { mutableStateOf(false) }
    // True swaps the UPL search for the new-UPL form; the "New UPL" button sets it after clearing
    // the form fields.
    var showCreateUpl by remember { mutableStateOf(false) }
    // Plain delegated state is enough here because only this composable reads and writes the
    // branch text; the values handed to submitParcelDispatch are kept as MutableState objects
    // instead.
    var branchQuery by remember { mutableStateOf("") }
    var branches by remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    // Null means the branch text is still a query. The create button stays disabled until a listed
    // branch is tapped.
    val selectedBranch = remember { mutableStateOf<SearchResult?>(null) }
    val selectedItemType = remember { mutableStateOf<SearchResult?>(null) }
    val uplDetailsText = remember { mutableStateOf("") }
    // Read by the form header and the create button's enabled check, and handed to
    // submitParcelDispatch together with the form values.
    val isCreatingUpl = remember { mutableStateOf(false) }

    // Direct receiving
    val parcelInfo = remember { mutableStateOf<ParcelSimpleInfo?>(null) }
    // Used as the parcel label when the fetched info has a null code, both in the card and in the
    // success dialog.
    val scannedParcelCode = remember { mutableStateOf("") }
    // Receive stays disabled and the card prompts for an employee scan while this is null.
    val employeeId = remember { mutableStateOf<String?>(null) }
    val employeeName = remember { mutableStateOf<String?>(null) }
    val isReceiving = remember { mutableStateOf(false) }
    // Passed to submitDirectReceiving; the success dialog below shows while it is true.
    val showSuccessDialog = remember { mutableStateOf(false) }

    // Only the shown part can offer back. For example, on tab 1 with pdDetails set and uplDetails
    // null the result is null, while pdDetails is kept for a return to tab 0.
    val closeDetails: (() -> Unit)? = when {
        tab == 0 && pdDetails != null -> { { pdDetails = null } }
        tab == 1 && uplDetails != null -> { { uplDetails = null } }
        else -> null
    }

    // The key is whether a back action exists plus the tab, not the lambda, which is rebuilt on
    // every recomposition. Opening a card flips the key from false to true and re-sends the header
    // with the new back action.
    LaunchedEffect(closeDetails != null, tab) {
        // Bumping refreshKey restarts both list searches, but each one returns at once unless its
        // tab is shown.
        onHeaderChange("Parcel Dispatch", AppIcons.refresh, { refreshKey++ }, closeDetails)
    }

    // Back is intercepted only while a details card is open; otherwise the system back goes on as
    // usual.
    BackHandler(enabled = closeDetails != null) { closeDetails?.invoke() }

    // One callback at a time, for the part shown; leaving the part or the page clears it.
    DisposableEffect(tab) {
        // Keyed on tab, so each switch disposes the old registration and sets the callback for the
        // newly shown part.
        ScannerManager.setCallback(
            when (tab) {
                // The scanned code is written into pdQuery, and that change restarts the debounced
                // dispatch search below.
                0 -> CustomerParcelReleaseScanCallback(pdQuery)
                // The UPL part reuses the same callback class, pointed at uplQuery instead.
                1 -> CustomerParcelReleaseScanCallback(uplQuery)
                else -> DirectReceivingCallback(
                    fetchParcel = { code ->
                        scope.launch {
                            try {
                                // The response carries its own error field. A non-null error
                                // becomes the alert and leaves any parcel already shown in place.
                                val info = RetrofitClient.instance.getParcel(code)
                                if (info.error != null) alertMessage.value = info.error
                                else parcelInfo.value = info
                            } catch (e: Exception) {
                                // Network or parsing failures also end in the alert, with
                                // parcelInfo unchanged.
                                alertMessage.value = "Failed: ${e.message}"
                            }
                        }
                    },
                    scope = scope,
                    parcelInfo = parcelInfo,
                    scannedParcelCode = scannedParcelCode,
                    employeeId = employeeId,
                    employeeName = employeeName,
                    alertMessage = alertMessage
                )
            }
        )
        // The scanner is powered on again on every tab switch, after the new callback is in place.
        ScannerManager.powerOn()
        // This is the effect's result, so its disposal runs when the tab changes or the page
        // leaves.
        ScannerCallbackReset()
    }

    // Each list is searched while its part shows. Typed text waits 300 ms so each keystroke does
    // not send a request; a scan lands the same way.
    LaunchedEffect(pdQuery.value, refreshKey, tab) {
        // The check comes before the delay, so a hidden part sends no request. Because tab is a
        // key, switching back to 0 runs a search with the kept query.
        if (tab != 0) return@LaunchedEffect
        // A key change inside these 300 ms cancels the wait. Typing "a" then "ab" 100 ms apart
        // sends only the "ab" request.
        delay(300)
        // The loading flag is raised only after the delay, so the indicator does not flicker while
        // the user types.
        pdLoading = true
        try {
            // An empty query is sent as it stands; this code does not skip it.
            pdResults = RetrofitClient.instance.getPD(pdQuery.value)
        } catch (e: Exception) {
            alertMessage.value = "Failed: ${e.message}"
        } finally {
            // The finally block lowers the flag on success, on failure and on cancellation by a
            // newer key.
            pdLoading = false
        }
    }

    LaunchedEffect(uplQuery.value, refreshKey, tab) {
        // Same pattern as the dispatch search, but gated on tab 1.
        if (tab != 1) return@LaunchedEffect
        delay(300)
        uplLoading = true
        try {
            // Unlike the dispatch search, the UPL search also sends the session's user id.
            uplResults = RetrofitClient.instance.getUPL(uplQuery.value, userSession.user_id)
        } catch (e: Exception) {
            alertMessage.value = "Failed: ${e.message}"
        } finally {
            // The flag is reset in finally, as for the dispatch list.
            uplLoading = false
        }
    }

    // Branches are looked up only while none is chosen; choosing one fills the field with its name.
    LaunchedEffect(branchQuery, showCreateUpl) {
        // selectedBranch is not a key. Tapping a branch writes its name into branchQuery, which
        // restarts this effect, and the effect then stops here without a lookup.
        if (!showCreateUpl || selectedBranch.value != null) return@LaunchedEffect
        delay(300)
        // A failed lookup empties the list without raising an alert.
        branches = try {
            RetrofitClient.instance.getLocations(branchQuery)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // The load runs in the page scope, and show is called only with a successful result. On
    // failure the details stay null, so the list remains.
    fun openDetails(load: suspend () -> ParcelDispatchDetails, show: (ParcelDispatchDetails) -> Unit) {
        scope.launch {
            try {
                show(load())
            } catch (e: Exception) {
                alertMessage.value = "Failed: ${e.message}"
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Tab titles are listed in index order, which matches the tab numbers the when blocks
        // below test.
        PrimaryTabRow(selectedTabIndex = tab) {
            listOf("Dispatch", "UPL", "Receiving").forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }

        ScrollingPage {
            // Placed above the tab content, so a print started from either details card stays
            // visible after switching parts.
            PrintProgressRow(printProgress)

            when (tab) {
                0 -> {
                    // The local copy allows a smart cast to non-null, which the delegated property
                    // does not.
                    val details = pdDetails
                    if (details != null) {
                        DetailsCard(details, "Print Labels") {
                            // The paper size is read from SessionManager when Print is tapped, not
                            // when the card is built.
                            PrinterManager.printParcelDispatch(details, sessionManager.getPaperSize())
                        }
                    } else {
                        SearchField(pdQuery)
                        // Tapping a row fetches that dispatch's details for the session's user and
                        // location, then opens the card.
                        ResultsTable("Parcel Dispatches", pdResults, pdLoading, showIdsEnabled) { r ->
                            openDetails(
                                { RetrofitClient.instance.getPDDetails(r.id, userSession.user_id, userSession.location) },
                                { pdDetails = it }
                            )
                        }
                    }
                }

                1 -> {
                    val details = uplDetails
                    if (details != null) {
                        DetailsCard(details, "Print UPL") {
                            PrinterManager.printUPL(details, sessionManager.getPaperSize())
                        }
                    } else if (showCreateUpl) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The header's loading flag follows isCreatingUpl while a create
                                // request is running.
                                SectionHeader("New UPL", isCreatingUpl.value)
                                // Editing the text clears the chosen branch. The branch effect
                                // then searches again and the suggestions reappear.
                                OutlinedTextField(
                                    value = branchQuery,
                                    onValueChange = {
                                        branchQuery = it
                                        selectedBranch.value = null
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Branch") },
                                    singleLine = true
                                )
                                // Suggestions are hidden once a branch is chosen, even though
                                // branches still holds the last results.
                                if (selectedBranch.value == null) {
                                    branches.forEach { b ->
                                        Text(
                                            text = b.text,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clickable {
                                                    // The branch is set in the same click as the text,
                                                    // so the effect that the text change restarts finds
                                                    // a branch already chosen and skips the lookup.
                                                    selectedBranch.value = b
                                                    branchQuery = b.text
                                                }
                                                .padding(8.dp)
                                        )
                                    }
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // A chip counts as selected when selectedItemType equals its
                                    // entry. Tapping a selected chip sets the same value again, so
                                    // this code gives no way to clear the choice.
                                    uplItemTypes.forEach { t ->
                                        FilterChip(
                                            selected = selectedItemType.value == t,
                                            onClick = { selectedItemType.value = t },
                                            label = { Text(t.text) }
                                        )
                                    }
                                }
                                // Free text, not checked here; the create button does not require
                                // it.
                                OutlinedTextField(
                                    value = uplDetailsText.value,
                                    onValueChange = { uplDetailsText.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Details") }
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Cancel only hides the form. The field values stay until the
                                    // "New UPL" button clears them.
                                    OutlinedButton(onClick = { showCreateUpl = false }) { Text("Cancel") }
                                    // Create needs a tapped branch and an item type, and no create
                                    // already running.
                                    Button(
                                        enabled = !isCreatingUpl.value && selectedBranch.value != null &&
                                            selectedItemType.value != null,
                                        onClick = {
                                            scope.launch {
                                                // On success the form closes and the new record's
                                                // card opens. refreshKey++ also reruns the UPL
                                                // search, since tab is 1. The label prints only when
                                                // the callback's print flag is true.
                                                submitParcelDispatch(
                                                    userSession,
                                                    onSuccess = { created, print ->
                                                        showCreateUpl = false
                                                        uplDetails = created
                                                        refreshKey++
                                                        if (print) PrinterManager.printUPL(created, sessionManager.getPaperSize())
                                                    },
                                                    isCreatingUpl, selectedBranch, selectedItemType, uplDetailsText, alertMessage
                                                )
                                            }
                                        }
                                    ) { Text("Create & Print") }
                                }
                            }
                        }
                    } else {
                        SearchField(uplQuery)
                        // Every form field is reset before the form opens, so an earlier draft
                        // does not carry into a new UPL.
                        OutlinedButton(onClick = {
                            branchQuery = ""
                            selectedBranch.value = null
                            selectedItemType.value = null
                            uplDetailsText.value = ""
                            showCreateUpl = true
                        }) {
                            Icon(AppIcons.add, contentDescription = null)
                            Text("New UPL")
                        }
                        // UPL details are fetched by id alone, whereas the dispatch details call
                        // also sends user and location.
                        ResultsTable("UPL", uplResults, uplLoading, showIdsEnabled) { r ->
                            openDetails({ RetrofitClient.instance.getUPLDetails(r.id) }, { uplDetails = it })
                        }
                    }
                }

                else -> {
                    SectionHeader("Direct Receiving", isReceiving.value)
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Nothing is shown but the prompt until DirectReceivingCallback or the
                            // fetch fills parcelInfo.
                            val parcel = parcelInfo.value
                            if (parcel == null) {
                                Text("Scan a parcel code")
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        // parcel.code wins; the scanned code fills in only when it
                                        // is null.
                                        DetailLine("Parcel", parcel.code ?: scannedParcelCode.value)
                                        DetailLine("C/O", parcel.careof_name)
                                    }
                                    // Clear resets the parcel and the employee but not
                                    // scannedParcelCode, which the next scan is left to replace.
                                    IconButton(onClick = {
                                        parcelInfo.value = null
                                        employeeId.value = null
                                        employeeName.value = null
                                    }) { Icon(AppIcons.close, contentDescription = "Clear") }
                                }
                                HorizontalDivider()
                                // The prompt stays until an employee id is set through the scanner
                                // callback.
                                if (employeeId.value == null) {
                                    Text("Scan the receiving employee")
                                } else {
                                    DetailLine("Receiver", "${employeeName.value} (${employeeId.value})")
                                }
                                // The branch already guarantees a parcel, so only the employee and
                                // the in-flight flag gate Receive.
                                Button(
                                    enabled = !isReceiving.value && employeeId.value != null,
                                    onClick = {
                                        scope.launch {
                                            // All the receiving state is handed over as
                                            // MutableState objects; whatever they hold after the
                                            // call shows here.
                                            submitDirectReceiving(
                                                isReceiving, parcelInfo, employeeId, showSuccessDialog, alertMessage
                                            )
                                        }
                                    }
                                ) { Text("Receive") }
                            }
                        }
                    }
                }
            }
        }
    }

    // onDismissRequest does nothing, so only OK closes this dialog. OK also clears the parcel and
    // employee, ready for the next scan.
    if (showSuccessDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            icon = { Icon(AppIcons.checkCircle, contentDescription = null) },
            title = { Text("Parcel received") },
            text = { Text("${parcelInfo.value?.code ?: scannedParcelCode.value} received by ${employeeName.value}") },
            confirmButton = {
                TextButton(onClick = {
                    showSuccessDialog.value = false
                    parcelInfo.value = null
                    employeeId.value = null
                    employeeName.value = null
                }) { Text("OK") }
            }
        )
    }

    // Shown over any tab whenever a message is set; dismissing the dialog and tapping OK both set
    // it back to null.
    alertMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { alertMessage.value = null },
            icon = { Icon(AppIcons.warning, contentDescription = null) },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { alertMessage.value = null }) { Text("OK") } }
        )
    }
}

/**
 * One field serves both the dispatch and UPL parts; the caller passes the query state the field
 * edits.
 */
@Composable
private fun SearchField(query: MutableState<String>) {
    val context = LocalContext.current
    // The scan button only asks ScannerManager to scan. The code reaches this field through
    // whichever callback the shown tab registered.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Search") },
        trailingIcon = {
            IconButton(onClick = { ScannerManager.doScan(context) }) {
                Icon(AppIcons.qrCodeScanner, contentDescription = "Scan")
            }
        },
        singleLine = true
    )
}

@Composable
private fun ResultsTable(
    title: String,
    results: List<SearchResult>,
    isLoading: Boolean,
    showIds: Boolean,
    onClick: (SearchResult) -> Unit
) {
    SectionHeader(title, isLoading)
    // With ids shown the row weights are 0.15 for the id and 0.3 for the code; without ids the
    // code alone gets 0.35.
    RecordTable(showIds, if (showIds) listOf("ID", "Code") else listOf("Code"), results, onClick) { r ->
        if (showIds) Text(r.id.toString(), modifier = Modifier.weight(0.15f))
        Text(r.text, modifier = Modifier.weight(if (showIds) 0.3f else 0.35f))
        // The chevron takes its natural size after the weighted texts.
        Icon(AppIcons.chevronRight, contentDescription = null)
    }
}

@Composable
private fun DetailsCard(details: ParcelDispatchDetails, printLabel: String, onPrint: () -> Unit) {
    // Shared by both parts; only the button label and the print action differ.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null code shows "---" so the title line is never empty.
            Text(
                text = details.code ?: "---",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary
            )
            HorizontalDivider()
            // Every field passes through DetailLine, which hides blank values, so records with
            // fewer fields give shorter cards.
            DetailLine("Date", details.date_)
            DetailLine("From", details.location)
            DetailLine("Prepared by", details.prep_by)
            DetailLine("Send to", details.send_to)
            DetailLine("Attention", details.attention)
            DetailLine("Via", details.via)
            DetailLine("Details", details.details)
            DetailLine("Parcels", details.parcel_cnt)
            DetailLine("Received by", details.rcv_by)
            DetailLine("Received", details.rcv_date)
            DetailLine("Created by", details.created_by)
            // The button fills the card width and calls onPrint directly; progress then shows
            // through PrintProgressRow.
            Button(onClick = onPrint, modifier = Modifier.fillMaxWidth()) {
                Icon(AppIcons.print, contentDescription = null)
                Text(printLabel)
            }
        }
    }
}

/**
 * Blank values are left out, so a details card shows only the fields the record has.
 */
@Composable
private fun DetailLine(label: String, value: String?) {
    // Null, empty and whitespace-only values are all skipped; a value of "  " draws nothing.
    if (value.isNullOrBlank()) return
    Row {
        Text("$label: ", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows the running job's label count, or the last job's error; nothing while idle.
 */
@Composable
private fun PrintProgressRow(progress: PrinterManager.PrintProgress) {
    // PAUSED is drawn exactly like PRINTING.
    when (progress.state) {
        PrinterManager.PrintState.PRINTING, PrinterManager.PrintState.PAUSED -> Column {
            Text("Printing ${progress.current} / ${progress.total}", style = MaterialTheme.typography.bodyMedium)
            // The guard keeps a zero total from dividing; for example, 3 of 12 labels gives 0.25.
            LinearProgressIndicator(
                progress = { if (progress.total > 0) progress.current.toFloat() / progress.total else 0f },
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Falls back to a generic text when the error state has no message.
        PrinterManager.PrintState.ERROR -> Text(
            text = progress.errorMessage ?: "Print failed",
            color = MaterialTheme.colorScheme.error
        )
        else -> {}
    }
}
