/*
 * Draws a scan-to-log-in screen that drives a hardware scanner through ScannerManager and shows
 * what the scan produced in a dialog. Login keeps its screen state in remembered MutableState
 * holders and hands those holders to a LoginScanCallback registered with ScannerManager, so the
 * callback reads and writes the same values this screen draws from. A scan starts from a press or
 * click on the scanner box, from the Tap to Scan button, or from Try Again in the error dialog,
 * and each calls ScannerManager.doScan with the current context. Picking a row in the dialog
 * passes that result to onUserScanned. CornerAccents draws the corner marks inside the scanner
 * frame.
 */
package store.transferit.transferitapp.ui.pages

import android.util.Log
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.transferit.core.data.SearchResult
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.transferitapp.ui.AppIcons

/**
 * Scans a code, searches users for it, and shows the matches in a dialog; tapping a match
 * calls onUserScanned with that result's id and text.
 */
@Composable
fun Login(onUserScanned: (Int, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Each piece of state is kept both as its MutableState holder and as a delegated var. The
    // holders are passed to LoginScanCallback, while the vars are what this composable reads and
    // writes, so both sides share one value.
    val scannedCodeState = remember { mutableStateOf("") }
    var scannedCode by scannedCodeState
    val searchResultsState = remember { mutableStateOf(listOf<SearchResult>()) }
    var searchResults by searchResultsState
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // This interaction source is shared with the scanner box's clickable below, which is what
    // feeds isPressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Keyed on Unit, this runs once when Login enters composition. It registers the callback
    // before powering the scanner on, and Compose calls the returned LoginScannerDisposable when
    // Login leaves composition.
    DisposableEffect(Unit) {
        ScannerManager.setCallback(
            LoginScanCallback(scope, scannedCodeState, errorMessageState, onUserScanned, isLoadingState, searchResultsState, showDialogState)
        )
        ScannerManager.powerOn()
        LoginScannerDisposable()
    }

    // Restarts whenever isPressed flips, but only the change to true starts a scan, so releasing
    // the press does nothing.
    LaunchedEffect(isPressed) {
        if (isPressed) {
            Log.d("SCAN", "Button Pressed: Starting Scan")
            ScannerManager.doScan(context)
        }
    }

    // Both pulse values share one infinite transition. Each goes from start to end in 1200 ms and
    // back in reverse, so a full cycle takes 2400 ms.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseScale",
    )
    // pulseAlpha runs from 0.4 to 1.0. The outer ring scales it by 0.25, to between 0.1 and 0.25,
    // while the status dot uses it directly.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    )

    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
    ) {
        // Layout switches on the available height. At a maxHeight of 560 dp the screen counts as
        // short and gets a 160/136 dp scanner and a ±60 scan line; at 700 dp it gets 200/172 dp
        // and ±80.
        val isShortScreen = maxHeight < 600.dp

        val scannerSize = if (isShortScreen) 160.dp else 200.dp
        val innerScannerSize = if (isShortScreen) 136.dp else 172.dp
        // The limit is used as dp and keeps the line's center inside the inner box. Half of 172 is
        // 86, so ±80 stops 6 dp short of each edge; half of 136 is 68, so ±60 stops 8 dp short.
        val scanLineLimit = if (isShortScreen) 60f else 80f

        // The scan line sweeps linearly from minus the limit to plus the limit in 1800 ms and
        // back. The float becomes a dp offset from the inner box's center.
        val scanOffset by infiniteTransition.animateFloat(
            initialValue = -scanLineLimit,
            targetValue = scanLineLimit,
            animationSpec = infiniteRepeatable(
                animation = tween(1800, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "scanLine",
        )

        // Short screens stack content from the top and rely on vertical scrolling. Taller screens
        // use center arrangement and add one weighted spacer before the title and another after
        // the spinner.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 32.dp, vertical = if (isShortScreen) 16.dp else 32.dp)
                    .verticalScroll(scrollState),
            verticalArrangement = if (isShortScreen) Arrangement.Top else Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!isShortScreen) Spacer(Modifier.weight(1f))

            Text(
                text = "Acme Warehouse",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = if (isShortScreen) 24.sp else 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )

            Spacer(Modifier.height(if (isShortScreen) 4.dp else 6.dp))

            Text(
                text = "Scan to authenticate",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = if (isShortScreen) 13.sp else 14.sp,
                letterSpacing = 0.5.sp,
            )

            Spacer(Modifier.height(if (isShortScreen) 32.dp else 52.dp))

            // The outer box is the tap target and owns interactionSource. Its indication is null,
            // so no ripple is drawn on press.
            Box(
                modifier =
                    Modifier
                        .size(scannerSize)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = {
                                Log.d("SCAN", "Scan Box Clicked: Starting Scan")
                                ScannerManager.doScan(context)
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // The ring is sized to the full scannerSize and then scaled between 0.92 and 1.08,
                // so at its peak it draws past the box's bounds. For example, 200 dp × 1.08 gives
                // 216 dp.
                Box(
                    modifier =
                        Modifier
                            .size(scannerSize)
                            .scale(pulseScale)
                            .alpha(pulseAlpha * 0.25f)
                            .border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(28.dp)),
                )

                // The inner panel is clipped to its rounded shape, which also cuts off any part of
                // the scan line that falls outside it.
                Box(
                    modifier =
                        Modifier
                            .size(innerScannerSize)
                            .clip(RoundedCornerShape(24.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(1.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // On tall screens the accents are 32 dp smaller than the inner panel (172 −
                    // 140), leaving a 16 dp inset per side. On short ones they are 26 dp smaller
                    // (136 − 110), leaving a 13 dp inset.
                    CornerAccents(if (isShortScreen) 110.dp else 140.dp)
                    Icon(
                        imageVector = AppIcons.qrCode,
                        contentDescription = "QR Code",
                        modifier = Modifier.size(if (isShortScreen) 70.dp else 88.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // The scan line comes last, so it draws above the icon. With center alignment,
                    // an offset of 0 puts it across the middle of the panel.
                    Box(
                        modifier =
                            Modifier
                                .width(if (isShortScreen) 100.dp else 120.dp)
                                .height(2.dp)
                                .offset(y = scanOffset.dp)
                                .background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
                                    RoundedCornerShape(1.dp),
                                ),
                    )
                }
            }

            Spacer(Modifier.height(if (isShortScreen) 16.dp else 24.dp))

            // This button is another way to start a scan. It has its own default interaction
            // source, so pressing it does not change isPressed.
            TextButton(onClick = {
                Log.d("SCAN", "Tap to Scan Button Clicked")
                ScannerManager.doScan(context)
            }) {
                Text(
                    text = "Tap to Scan",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(Modifier.height(if (isShortScreen) 12.dp else 16.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .background(MaterialTheme.colorScheme.tertiary.copy(alpha = pulseAlpha), RoundedCornerShape(4.dp)),
                )
                Spacer(Modifier.width(8.dp))
                // An empty scannedCode means nothing has been scanned yet. Any other value is
                // echoed, so a code of ABC123 shows "Scanned: ABC123".
                Text(
                    text =
                        if (scannedCode.isEmpty()) {
                            "Waiting for scan..."
                        } else {
                            "Scanned: $scannedCode"
                        },
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 14.sp,
                )
            }

            Spacer(Modifier.height(if (isShortScreen) 32.dp else 52.dp))

            // The spinner shows only while a search runs.
            if (isLoading) {
                // This spacer sits inside the branch, so the extra 16 dp gap appears and
                // disappears together with the spinner.
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            if (!isShortScreen) Spacer(Modifier.weight(1f))
        }
    }

    // Nothing in this composable sets showDialog to true; it only clears it. Opening the dialog is
    // left to whatever holds showDialogState.
    if (showDialog) {
        // Every way of closing the dialog only clears showDialog. errorMessage, searchResults and
        // scannedCode keep their values until something else changes them.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {
                Text(
                    text = if (errorMessage != null) "Error" else "Search Result",
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An error takes priority over results, so a non-null errorMessage hides any
                    // list. An empty list with no error shows the no-data text naming the scanned
                    // code.
                    if (errorMessage != null) {
                        Text(text = errorMessage!!, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                        Text(text = "Please check your internet connection.", fontSize = 14.sp)
                    } else if (searchResults.isEmpty()) {
                        Text(text = "No data found for: $scannedCode")
                    } else {
                        // Each result becomes a full-width tappable row. The dialog is hidden
                        // before onUserScanned receives that row's id and text.
                        searchResults.forEach { user ->
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    showDialog = false
                                    onUserScanned(user.id, user.text)
                                },
                                color = Color.Transparent,
                            ) {
                                Text(
                                    text = user.text,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                                    fontSize = 16.sp,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    if (errorMessage != null) {
                        // Try Again starts a new scan only in the error case. Otherwise the button
                        // just closes the dialog.
                        ScannerManager.doScan(context)
                    }
                }) {
                    Text(
                        text = if (errorMessage != null) "Try Again" else "OK",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            },
            dismissButton = if (errorMessage != null) {
                {
                    // The Dismiss button exists only for errors. Passing null in the other case
                    // leaves the dialog with just the confirm button.
                    TextButton(onClick = { showDialog = false }) {
                        Text("Dismiss", color = MaterialTheme.colorScheme.secondary)
                    }
                }
            } else {
                null
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws two bars at each corner of a square of the given size, one 20 dp wide and 2.5 dp tall and
 * one 2.5 dp wide and 20 dp tall. They share the corner point, so together they form an L.
 */
@Composable
fun CornerAccents(size: Dp = 140.dp) {
    val cornerColor = MaterialTheme.colorScheme.primary
    val strokeWidth = 2.5.dp
    val cornerSize = 20.dp

    Box(modifier = Modifier.size(size), contentAlignment = Alignment.TopStart) {
        // Alignment alone places each pair in its corner. The eight boxes' order does not matter,
        // since bars from different corners never overlap at the sizes Login passes.
        Box(Modifier.align(Alignment.TopStart).width(cornerSize).height(strokeWidth).background(cornerColor))
        Box(Modifier.align(Alignment.TopStart).width(strokeWidth).height(cornerSize).background(cornerColor))
        Box(Modifier.align(Alignment.TopEnd).width(cornerSize).height(strokeWidth).background(cornerColor))
        Box(Modifier.align(Alignment.TopEnd).width(strokeWidth).height(cornerSize).background(cornerColor))
        Box(Modifier.align(Alignment.BottomStart).width(cornerSize).height(strokeWidth).background(cornerColor))
        Box(Modifier.align(Alignment.BottomStart).width(strokeWidth).height(cornerSize).background(cornerColor))
        Box(Modifier.align(Alignment.BottomEnd).width(cornerSize).height(strokeWidth).background(cornerColor))
        Box(Modifier.align(Alignment.BottomEnd).width(strokeWidth).height(cornerSize).background(cornerColor))
    }
}
