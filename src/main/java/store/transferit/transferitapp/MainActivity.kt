/*
 * Acts as the app's single activity and its root screen switch. On creation it asks for camera
 * permission plus Bluetooth permissions (or fine location on older Android). It then builds a
 * Compose tree that starts the printer managers, watches connectivity, checks for updates while
 * online and turns hardware scan-button broadcasts into scans or result dialogs. Settings such as
 * developer mode, physical buttons, showing ids and theme are read once from SessionManager into
 * Compose state, and the callbacks handed to AppRoot write both the state and SessionManager so
 * the two stay in step. AppRoot moves between login, PIN entry and the main screen, saving or
 * clearing the session on the way.
 */
package store.transferit.transferitapp

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.launch
import store.transferit.core.data.NetworkObserver
import store.transferit.core.data.SessionManager
import store.transferit.core.data.UpdateInfo
import store.transferit.core.data.UpdateManager
import store.transferit.core.data.printer.NiimbotPrinterManager
import store.transferit.core.data.printer.PrinterManager
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.core.data.scanner.SoundPoolAudioClip
import store.transferit.transferitapp.ui.theme.TransferItTheme
import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import store.transferit.transferitapp.ui.Main
import store.transferit.transferitapp.ui.Screen
import store.transferit.transferitapp.ui.pages.Login
import store.transferit.transferitapp.ui.pages.PinInput

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so the composition and the key handlers can read it
     * without a null check.
     */
    private lateinit var sessionManager: SessionManager
    /**
     * Holds the toast from the first key-down of a press, so auto-repeated key-down events do not
     * stack new toasts; onKeyUp cancels and clears it.
     */
    private var currentToast: Toast? = null

    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * activity result API requires; the result is ignored, so a denied permission is not handled
     * here.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen to attach to this activity.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        sessionManager = SessionManager(this)
        enableEdgeToEdge()
        
        // Request required hardware permissions
        val permissionsToRequest = mutableListOf(Manifest.permission.CAMERA)
        // From Android 12 Bluetooth scanning and connecting need their own runtime permissions;
        // before that, Bluetooth scanning is gated by fine location.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())

        setContent {
            val context = LocalContext.current
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            // Each setting is read from SessionManager only when first composed; later changes
            // come back through the AppRoot callbacks, which update this state and persist it.
            var developerMode by remember { mutableStateOf(sessionManager.isDeveloperMode()) }
            var physicalButtonsEnabled by remember { mutableStateOf(sessionManager.isPhysicalButtonsEnabled()) }
            var showIdsEnabled by remember { mutableStateOf(sessionManager.isShowIdsEnabled()) }

            // Offline support top bar
            val networkObserver = remember { NetworkObserver(context) }
            // Seeding with the current status avoids a first frame that shows the wrong
            // connectivity before the flow emits.
            val isNetworkConnected by networkObserver.isConnected.collectAsState(initial = networkObserver.isCurrentlyConnected)
            
            // Auto-update check trigger
            val updateManager = remember { UpdateManager(context) }
            var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
            
            // Keyed on Unit, so printer setup runs once while this composition lives; the
            // printer-connected toast is posted through the composition scope.
            LaunchedEffect(Unit) {
                PrinterManager.init(context, object : PrinterManager.PrinterListener {
                    override fun onConnected() {
                        scope.launch { Toast.makeText(context, "Printer connected", Toast.LENGTH_SHORT).show() }
                    }
                    override fun onDisconnected() {}
                    override fun onError() {}
                })
                
                // The delays space out the second manager's init and the auto-connects, which run
                // one after another on the IO dispatcher.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    kotlinx.coroutines.delay(1000)
                    NiimbotPrinterManager.init(context)
                    kotlinx.coroutines.delay(500)
                    PrinterManager.autoConnect(sessionManager)
                    NiimbotPrinterManager.autoConnect(sessionManager)
                }
            }

            // Re-runs on each connectivity change; a check happens only on becoming connected, and
            // going offline leaves any pending update dialog in place.
            LaunchedEffect(isNetworkConnected) {
                if (isNetworkConnected) {
                    updateInfo = updateManager.checkForUpdates()
                }
            }

            // Attempt initializing hardware scanner manager SDK
            var missingSdks by remember { mutableStateOf<List<String>>(emptyList()) }
            
            var globalScanResult by remember { mutableStateOf<String?>(null) }

            // Registers the button receiver and the global scan hook once, and onDispose undoes
            // both when the composition leaves.
            DisposableEffect(Unit) {
                val scannerStatus = ScannerManager.init(context)
                if (!scannerStatus) {
                    missingSdks = listOf("Scanner Hardware SDK (com.huayusoft.barcodeadmin)")
                }
                
                // A "RELEASED" result stops the current scan, a null result means a press that
                // should start a scan, and any other value is a finished barcode.
                val btnReceiver = ScannerManager.registerScanButtonReceiver(context) { result, action ->
                    if (result == "RELEASED") {
                        ScannerManager.cancelScan()
                        return@registerScanButtonReceiver
                    }

                    // For example, an action containing "left" uses the configured left-button
                    // action, so if that is NONE the press neither scans nor beeps; actions naming
                    // neither side fall back to SCAN.
                    val buttonAction = when {
                        action?.contains("left") == true -> sessionManager.getLeftButtonAction()
                        action?.contains("right") == true -> sessionManager.getRightButtonAction()
                        else -> SessionManager.ButtonAction.SCAN
                    }

                    if (buttonAction == SessionManager.ButtonAction.NONE) {
                        return@registerScanButtonReceiver
                    }

                    if (result != null) {
                        // Play the selected scanner tone
                        SoundPoolAudioClip.playSelectedTone(context, sessionManager.getScannerTone())
                        
                        // developerMode is read through its state holder, so toggling it after
                        // this receiver was registered still takes effect here.
                        if (developerMode || buttonAction == SessionManager.ButtonAction.UNIVERSAL_SCAN) {
                            globalScanResult = result
                        }
                    } else {
                        ScannerManager.doScan(context)
                    }
                }

                // ScannerManager keeps one global callback slot, so this replaces whatever was set
                // before and is reset to null in onDispose.
                ScannerManager.onGlobalScan = { barcode ->
                    if (developerMode) {
                        globalScanResult = barcode
                    }
                }
                
                onDispose {
                    context.unregisterReceiver(btnReceiver)
                    ScannerManager.onGlobalScan = null
                }
            }

            var currentThemeMode by remember { mutableStateOf(sessionManager.getThemeMode()) }
            // SYSTEM re-reads the system setting on each recomposition, so it follows device theme
            // changes while the app runs.
            val darkTheme = when (currentThemeMode) {
                SessionManager.ThemeMode.LIGHT -> false
                SessionManager.ThemeMode.DARK -> true
                SessionManager.ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }

            TransferItTheme(
                darkTheme = darkTheme
            ) {
                Scaffold(
                    topBar = {
                        if (!isNetworkConnected) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .statusBarsPadding(),
                                color = MaterialTheme.colorScheme.errorContainer
                            ) {
                            }
                        }
                    }
                ) { padding ->
                    Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                        // Both dismissing and the confirm button clear the result, which removes
                        // the dialog.
                        if (globalScanResult != null) {
                            AlertDialog(
                                onDismissRequest = { globalScanResult = null },
                                confirmButton = {
                                    TextButton(onClick = { globalScanResult = null }) {
                                    }
                                },
                                title = { Text("Scan Result") },
                                text = { Text(globalScanResult ?: "") }
                            )
                        }
                        
                        // Copied to a local so the null check smart-casts; a delegated property
                        // cannot be smart-cast.
                        val updateState = updateInfo
                        if (updateState != null) {
                            AlertDialog(
                                onDismissRequest = { updateInfo = null },
                                title = { Text("Update Available (v${updateState.versionName})") },
                                text = { Text(updateState.releaseNotes ?: "A new version of Transfer It Warehouse is available. Would you like to update now?") },
                                confirmButton = {
                                    Button(onClick = {
                                        updateManager.downloadAndInstallApk(updateState.apkUrl)
                                        updateInfo = null
                                        Toast.makeText(context, "Downloading update...", Toast.LENGTH_LONG).show()
                                    }) {
                                        Text("Update")
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { updateInfo = null }) {
                                        Text("Not Now")
                                    }
                                }
                            )
                        }
                        
                        // Each callback updates the local state first so the UI recomposes at
                        // once, then persists the value in SessionManager.
                        AppRoot(
                            sessionManager = sessionManager,
                            developerMode = developerMode,
                            onDeveloperModeChange = { enabled ->
                                developerMode = enabled
                                sessionManager.setDeveloperMode(enabled)
                            },
                            physicalButtonsEnabled = physicalButtonsEnabled,
                            onPhysicalButtonsChange = { enabled ->
                                physicalButtonsEnabled = enabled
                                sessionManager.setPhysicalButtonsEnabled(enabled)
                            },
                            showIdsEnabled = showIdsEnabled,
                            onShowIdsChange = { enabled ->
                                showIdsEnabled = enabled
                                sessionManager.setShowIdsEnabled(enabled)
                            },
                            onThemeChange = { mode -> currentThemeMode = mode }
                        )
                    }
                }
            }
        }
    }

    /**
     * The toast is created only while none is showing, so holding a key shows one toast; super is
     * still called so normal key handling, including back, continues.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (sessionManager.isPhysicalButtonsEnabled()) {
            if (currentToast == null) {
                currentToast = Toast.makeText(this, "Button Pressed: $keyCode", Toast.LENGTH_SHORT)
                currentToast?.show()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Key-up hides and forgets the toast so the next press can show a new one.
     */
    override fun onKeyUp(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (sessionManager.isPhysicalButtonsEnabled()) {
            currentToast?.cancel()
            currentToast = null
        }
        return super.onKeyUp(keyCode, event)
    }
}

/**
 * Picks the screen to show and wires back handling; logging in saves the session and logging out
 * clears it, so the start screen on the next launch follows the saved session.
 */
@Composable
fun AppRoot(
    sessionManager: SessionManager,
    developerMode: Boolean,
    onDeveloperModeChange: (Boolean) -> Unit,
    physicalButtonsEnabled: Boolean,
    onPhysicalButtonsChange: (Boolean) -> Unit,
    showIdsEnabled: Boolean,
    onShowIdsChange: (Boolean) -> Unit,
    onThemeChange: (SessionManager.ThemeMode) -> Unit
) {
    val context = LocalContext.current

    // Time of the last back press that only showed the hint; starting at 0 makes the first press
    // show the hint.
    var backPressTime by remember { mutableLongStateOf(0L) }
    // A second back press within two seconds closes the activity
    val handleExit: () -> Unit = {
        val currentTime = System.currentTimeMillis()
        if (backPressTime + 2000 > currentTime) {
            (context as? Activity)?.finish()
        } else {
            Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
            backPressTime = currentTime
        }
    }

    // The start screen is chosen from the saved session only when first composed; later moves
    // happen through the screen callbacks.
    var screen by remember {
        mutableStateOf<Screen>(
            if (sessionManager.isLoggedIn()) Screen.Main else Screen.Login
        )
    }

    when (val currentScreen = screen) {
        is Screen.Login -> {
            BackHandler(onBack = handleExit)

            Login(
                onUserScanned = { userId, userName ->
                    screen = Screen.PinInput(userId, userName)
                }
            )
        }

        is Screen.PinInput -> {
            // Back from PIN entry returns to Login instead of counting toward exit.
            BackHandler {
                screen = Screen.Login
            }

            PinInput(
                userId = currentScreen.userId,
                userName = currentScreen.userName,
                onPinSuccess = { user ->
                    sessionManager.saveSession(user)
                    screen = Screen.Main
                },
                onBack = { screen = Screen.Login }
            )
        }

        is Screen.Main -> {
            BackHandler(onBack = handleExit)

            // getUserDetails is called on each recomposition of this branch, once for the name and
            // once for the user.
            Main(
                userName = sessionManager.getUserDetails().name,
                user = sessionManager.getUserDetails(),
                sessionManager = sessionManager,
                developerMode = developerMode,
                onDeveloperModeChange = onDeveloperModeChange,
                physicalButtonsEnabled = physicalButtonsEnabled,
                onPhysicalButtonsChange = onPhysicalButtonsChange,
                showIdsEnabled = showIdsEnabled,
                onShowIdsChange = onShowIdsChange,
                onThemeChange = { theme ->
                    sessionManager.setThemeMode(theme)
                    onThemeChange(theme)
                },
                isSystemDark = isSystemInDarkTheme(),
                onLogout = {
                    sessionManager.clearSession()
                    screen = Screen.Login
                }
            )
        }
    }
}
