/*
 * Scanner settings screen. Chips set the left and right scan-button actions and the scanner tone,
 * a slider sets the volume, a switch sets the physical-buttons flag, and a row starts a camera
 * scan. Each action, tone or volume change is written to sessionManager as it happens, and local
 * state mirrors the saved values for the controls. A tone change is also pushed to the scanner and
 * played as a preview. The physical-buttons switch only reports to the caller.
 */
package store.transferit.transferitapp.ui.pages

import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import store.transferit.core.data.SessionManager
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.core.data.scanner.SoundPoolAudioClip
import store.transferit.transferitapp.ui.AppIcons

/** "UNIVERSAL_SCAN" reads "Universal scan". */
private fun enumLabel(value: Enum<*>) = value.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * Scan-button actions and the scanner tone and volume are saved in sessionManager; the physical
 * buttons flag belongs to the caller, which saves it.
 */
@Composable
fun ScannerSettings(
    sessionManager: SessionManager,
    physicalButtonsEnabled: Boolean,
    onPhysicalButtonsChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // These values are read from sessionManager once, when the screen enters composition.
    var leftAction by remember { mutableStateOf(sessionManager.getLeftButtonAction()) }
    var rightAction by remember { mutableStateOf(sessionManager.getRightButtonAction()) }
    var tone by remember { mutableStateOf(sessionManager.getScannerTone()) }
    var volume by remember { mutableFloatStateOf(sessionManager.getScannerVolume()) }

    ScrollingPage {
        SettingsSection("Scan Buttons") {
            // Both buttons offer the same ButtonAction entries. enumLabel accepts any enum, so it
            // serves as the label function for each list.
            ChoiceRow("Left Button", SessionManager.ButtonAction.entries, leftAction, ::enumLabel) {
                leftAction = it
                sessionManager.setLeftButtonAction(it)
            }
            ChoiceRow("Right Button", SessionManager.ButtonAction.entries, rightAction, ::enumLabel) {
                rightAction = it
                sessionManager.setRightButtonAction(it)
            }
            SwitchRow("Physical Buttons", "Show the key code of each pressed button", physicalButtonsEnabled, onPhysicalButtonsChange)
        }

        SettingsSection("Sound") {
            // The scanner takes the new tone at once; the preview plays it at the saved volume.
            ChoiceRow("Scanner Tone", SessionManager.ScannerTone.entries, tone, ::enumLabel) {
                // The tone is saved before applySettings is called, since applySettings is given
                // sessionManager to read from.
                tone = it
                sessionManager.setScannerTone(it)
                ScannerManager.applySettings(sessionManager)
                // The preview plays the tone just chosen.
                SoundPoolAudioClip.playSelectedTone(context, it)
            }
            // The slider's default range runs from 0 to 1. The label truncates: 0.456 reads
            // "Volume 45%".
            ListItem(
                headlineContent = { Text("Volume ${(volume * 100).toInt()}%") },
                supportingContent = {
                    Slider(
                        value = volume,
                        onValueChange = {
                            volume = it
                            sessionManager.setScannerVolume(it)
                        },
                        onValueChangeFinished = { SoundPoolAudioClip.playSelectedTone(context, tone) }
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }

        // Starts a camera scan through the scanner manager, whatever hardware scanner is present.
        SettingsSection("Camera") {
            ActionRow("Camera Scan", "Scan a code with the camera", AppIcons.qrCodeScanner) {
                ScannerManager.forceCameraScan(context)
            }
        }
    }
}
