/*
 * Printer settings screen, plus the shared row and section builders that the other settings pages
 * use. The screen asks for BLUETOOTH_CONNECT on Android 12 and later, then lists bonded devices. A
 * tapped device is routed by its name to either the label printer manager or the receipt printer
 * manager, and is saved in sessionManager. The receipt printer's link is polled once a second on
 * the IO dispatcher. The label printer's link and the print job's progress are collected from
 * state flows. Paper size and label type are mirrored in local state for the chips and written to
 * sessionManager on each choice. The test prints read those values back from sessionManager.
 */
package store.transferit.transferitapp.ui.pages

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import store.transferit.core.data.SessionManager
import store.transferit.core.data.printer.NiimbotPrinterManager
import store.transferit.core.data.printer.PrinterManager
import store.transferit.transferitapp.ui.AppIcons

/** Paper types the label printer takes, by the number its print job expects. */
private val labelTypes = listOf(1 to "Gap", 2 to "Black mark", 3 to "Continuous")

/**
 * Paired Bluetooth devices, the connected printer of each kind, paper and label settings, test
 * prints and the progress of the running print job. Choices are saved in sessionManager, which the
 * managers' autoConnect reads at start.
 */
@SuppressLint("MissingPermission")
@Composable
fun PrinterSettings(sessionManager: SessionManager) {
    val context = LocalContext.current

    // Before Android 12 bonded devices need no runtime permission.
    var canConnect by remember {
        // This is computed only once per composition of the screen. After that, only the
        // permission result changes it.
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant or refusal updates canConnect, which re-keys pairedDevices so the list is read
    // again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        canConnect = granted
    }
    // The request is made once, when the screen first enters composition. If the user refuses, the
    // Allow row can ask again.
    LaunchedEffect(Unit) {
        if (!canConnect) permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }
    // A disabled adapter reports no bonded devices.
    val pairedDevices = remember(canConnect) {
        // This is keyed only on canConnect, so devices paired while the screen stays open do not
        // appear until the key changes or the screen is composed again. If the Bluetooth service
        // or adapter is missing, the safe calls yield null and the list is empty.
        if (!canConnect) emptyList()
        else context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.toList().orEmpty()
    }

    // PrinterManager exposes its link as plain fields, so they are read again every second.
    var escConnected by remember { mutableStateOf(PrinterManager.isConnected()) }
    // The name can be null while connected. The receipt row then shows "Unknown".
    var escName by remember { mutableStateOf(PrinterManager.connectedDeviceName) }
    // The loop ends when the effect is cancelled as the screen leaves composition, because
    // isActive then turns false.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            while (isActive) {
                // The fields are read before the first delay, so the first refresh happens at once
                // rather than after a second.
                escConnected = PrinterManager.isConnected()
                escName = PrinterManager.connectedDeviceName
                delay(1000)
            }
        }
    }
    // collectAsState recomposes whenever the label manager publishes a new connection state or
    // name.
    val labelConnected by NiimbotPrinterManager.isConnected.collectAsState()
    val labelName by NiimbotPrinterManager.connectedName.collectAsState()
    val progress by PrinterManager.progress.collectAsState()

    // These are read from sessionManager once. Later, each chip choice updates both the local
    // value and the saved setting.
    var paperSize by remember { mutableStateOf(sessionManager.getPaperSize()) }
    var labelType by remember { mutableStateOf(sessionManager.getNiimbotLabelType()) }

    // A device with no name is tested as an empty string and saved with its null name.
    val onDeviceChosen: (BluetoothDevice) -> Unit = { device ->
        // The same name rule PrinterManager.connect uses to refuse label printers.
        if (PrinterManager.isNiimbot((device.name ?: "").lowercase())) {
            // The label printer is connected by address and name rather than by the
            // BluetoothDevice itself.
            NiimbotPrinterManager.connect(device.address, device.name)
            sessionManager.saveNiimbotPrinter(device.name, device.address)
        } else {
            // Every device that is not judged a label printer goes to the receipt printer manager.
            PrinterManager.connect(device)
            sessionManager.savePrinter(device.name, device.address)
        }
    }

    ScrollingPage {
        // The job panel exists only while a job is printing or paused. In any other state, the
        // section is not composed at all.
        if (progress.state == PrinterManager.PrintState.PRINTING || progress.state == PrinterManager.PrintState.PAUSED) {
            SettingsSection("Print Job") {
                // The state is checked once per recomposition. The headline and the pause/resume
                // button both follow this value.
                val paused = progress.state == PrinterManager.PrintState.PAUSED
                // The bar's fraction is current over total: for example, 3 of 12 gives 0.25. A
                // total of 0 shows an empty bar instead of dividing by zero.
                ListItem(
                    headlineContent = { Text(if (paused) "Paused ${progress.current} / ${progress.total}" else "Printing ${progress.current} / ${progress.total}") },
                    supportingContent = {
                        LinearProgressIndicator(
                            progress = { if (progress.total > 0) progress.current.toFloat() / progress.total else 0f },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        )
                    },
                    leadingContent = { Icon(AppIcons.print, contentDescription = null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
                // The buttons only call the manager. The panel changes only when the progress flow
                // sends a new state.
                Row(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A paused job offers Resume and a printing job offers Pause, so only one of
                    // the two is ever shown.
                    if (paused) {
                        OutlinedButton(onClick = { PrinterManager.resumePrint() }) { Text("Resume") }
                    } else {
                        OutlinedButton(onClick = { PrinterManager.pausePrint() }) { Text("Pause") }
                    }
                    // Cancel is offered in both states.
                    OutlinedButton(onClick = { PrinterManager.cancelPrint() }) { Text("Cancel") }
                }
            }
        }

        SettingsSection("Connected Printers") {
            // A connected printer with no name shows "Unknown". Passing null when disconnected
            // makes the row show "Not connected" and hides its button.
            ConnectedPrinterRow("Receipt Printer", if (escConnected) escName ?: "Unknown" else null) {
                PrinterManager.disconnect()
                // Clearing the flag here updates the row at once, instead of waiting up to a
                // second for the next poll.
                escConnected = false
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            // The label printer row needs no local reset: the row follows the manager's flows
            // after a disconnect.
            ConnectedPrinterRow("Label Printer", if (labelConnected) labelName else null) {
                // Disconnects the label printer through its manager.
                NiimbotPrinterManager.disconnect()
            }
        }

        SettingsSection("Paired Devices") {
            // Without permission, the Allow row is shown. Because pairedDevices is then empty, the
            // device loop below draws nothing.
            if (!canConnect) {
                ListItem(
                    headlineContent = { Text("Bluetooth permission needed") },
                    trailingContent = {
                        TextButton(onClick = { permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT) }) { Text("Allow") }
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            } else if (pairedDevices.isEmpty()) {
                // Shown only when permission is granted but the adapter lists no bonded devices.
                ListItem(
                    headlineContent = { Text("No paired devices") },
                    supportingContent = { Text("Pair the printer in the system Bluetooth settings") },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
            // A device without a name is listed by its address.
            pairedDevices.forEach { device ->
                ListItem(
                    headlineContent = { Text(device.name ?: device.address) },
                    supportingContent = { Text(device.address) },
                    leadingContent = { Icon(AppIcons.print, contentDescription = null) },
                    modifier = Modifier.clickable { onDeviceChosen(device) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
        }

        SettingsSection("Receipt Printer") {
            // The options are every PaperSize entry. MM_58 reads "58 mm", and any other entry
            // reads "80 mm".
            ChoiceRow("Paper Size", SessionManager.PaperSize.entries, paperSize, {
                if (it == SessionManager.PaperSize.MM_58) "58 mm" else "80 mm"
            }) {
                // The local value moves the checked chip, and the saved value is what the test
                // print and later sessions read.
                paperSize = it
                sessionManager.setPaperSize(it)
            }
            ActionRow("Test Print", "A sample receipt in the chosen paper size", AppIcons.print) {
                // The size is read back from sessionManager, which holds the same value just
                // chosen on this screen.
                PrinterManager.printTestReceipt(paperSize = sessionManager.getPaperSize())
            }
        }

        SettingsSection("Label Printer") {
            // The chips carry the numbers 1 to 3, and each label is looked up in labelTypes. If
            // the saved type is none of these, no chip shows as checked.
            ChoiceRow("Label Type", labelTypes.map { it.first }, labelType, { type ->
                labelTypes.first { it.first == type }.second
            }) {
                // The same pattern as paper size: local state for the chips, then saved for the
                // label print job.
                labelType = it
                sessionManager.setNiimbotLabelType(it)
            }
            ActionRow("Test Label", "One sample label on the chosen label type", AppIcons.label) {
                // The label type is read from sessionManager at the moment of the tap.
                NiimbotPrinterManager.printTestWithSettings(1, 1, 3, sessionManager.getNiimbotLabelType())
            }
        }
    }
}

/** One printer kind: the connected device's name with a disconnect button, or "Not connected". */
@Composable
private fun ConnectedPrinterRow(title: String, deviceName: String?, onDisconnect: () -> Unit) {
    // The Disconnect button is offered only when a device name is given. A null name reads "Not
    // connected".
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(deviceName ?: "Not connected") },
        leadingContent = { Icon(AppIcons.print, contentDescription = null) },
        trailingContent = {
            if (deviceName != null) TextButton(onClick = onDisconnect) { Text("Disconnect") }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/** A screen's scrolling column, padded and spaced like Settings. */
@Composable
internal fun ScrollingPage(content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding, so the 16 dp padding sits inside the scrolled area. The spacing
    // also separates each section's title from its card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/** A row that runs onClick when tapped. */
@Composable
internal fun ActionRow(title: String, description: String, icon: ImageVector, onClick: () -> Unit) {
    // The whole row is the tap target for onClick.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(description) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/** A setting turned on and off by a switch. */
@Composable
internal fun SwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the Switch changes the value. Tapping the rest of the row does nothing.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(description) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/** A titled card in the Settings screen's look. */
@Composable
internal fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title is emitted into the caller's column as a sibling of the card, so that column's
    // spacing falls between them.
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    // The card fills the width and uses a 40% alpha tint of surfaceVariant.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
        )
    ) {
        // The section's rows are stacked in this column in the order the caller gives them.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
    }
}

/** A setting with one chip per option; the selected option's chip is checked. */
@Composable
internal fun <T> ChoiceRow(
    title: String,
    options: List<T>,
    selected: T,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit
) {
    // A chip is checked when its option equals selected. FlowRow wraps the chips onto new lines
    // when they do not fit. Tapping the chip that is already checked still calls onSelect.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEach { option ->
                    FilterChip(
                        selected = option == selected,
                        onClick = { onSelect(option) },
                        label = { Text(optionLabel(option)) }
                    )
                }
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}
