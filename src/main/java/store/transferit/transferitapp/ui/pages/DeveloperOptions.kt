/*
 * Developer settings screen. The two switches only report changes through the caller's callbacks.
 * Below them is a list of SDKs from SdkManagerRegistry, each with a Test button, and last an entry
 * that starts the scanner diagnostics activity. The SDK list is kept in remembered state, along
 * with a map of test results keyed by SDK id. A test runs directly in the click handler, stores
 * its result, and then reloads the whole status list so the row shows the new status under the
 * result.
 */
package store.transferit.transferitapp.ui.pages

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import store.transferit.core.data.sdk.SdkManagerRegistry
import store.transferit.transferitapp.ui.AppIcons
import store.transferit.transferitapp.ui.pages.debug.ScannerDiagnosticActivity

/**
 * Both flags belong to the caller. The SDK list is read once on entry and again after each test.
 */
@Composable
fun DeveloperOptions(
    developerMode: Boolean,
    onDeveloperModeChange: (Boolean) -> Unit,
    showIdsEnabled: Boolean,
    onShowIdsChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // Wrapping the call in remember means recompositions do not query the registry again. Only the
    // Test button replaces this value.
    val sdkStatus = remember { mutableStateOf(SdkManagerRegistry.getAllSdkStatus(context)) }
    // Test outcome by SDK id; absent until that SDK is tested.
    val testResults = remember { mutableStateMapOf<String, Boolean>() }

    ScrollingPage {
        SettingsSection("Developer") {
            SwitchRow("Developer Mode", "Show every scan in a dialog", developerMode, onDeveloperModeChange)
            SwitchRow("Show IDs", "Show record ids in the pages' tables", showIdsEnabled, onShowIdsChange)
        }

        SettingsSection("SDK Status") {
            // Rows follow the order of the status list the registry returned.
            sdkStatus.value.forEach { sdk ->
                val result = testResults[sdk.id]
                ListItem(
                    headlineContent = { Text(sdk.name) },
                    supportingContent = {
                        Column {
                            // The library name and status description come from the latest status
                            // read, which is refreshed after each test.
                            Text("${sdk.libraryName} · ${sdk.statusDescription}")
                            // No result line is shown for an SDK until it has been tested. After a
                            // test, the line keeps showing the last outcome until the next test of
                            // that SDK.
                            if (result != null) {
                                Text(
                                    if (result) "Test passed" else "Test failed",
                                    color = if (result) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                                )
                            }
                        }
                    },
                    trailingContent = {
                        TextButton(onClick = {
                            testResults[sdk.id] = SdkManagerRegistry.testSdk(context, sdk.id)
                            sdkStatus.value = SdkManagerRegistry.getAllSdkStatus(context)
                        }) { Text("Test") }
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
        }

        SettingsSection("Diagnostics") {
            ActionRow("Scanner Diagnostics", "Power, scan and decode rates of the hardware scanner", AppIcons.qrCodeScanner) {
                // Starts the diagnostics screen as a separate activity with an explicit intent
                // built from the composition's context.
                context.startActivity(Intent(context, ScannerDiagnosticActivity::class.java))
            }
        }
    }
}
