/*
 * Checks the scanner settings screen and the developer options reached through MainActivity's
 * menu. The first test saves a tone and the two button actions, then sends the hardware scan
 * broadcasts to a launched MainActivity to see which button's result is shown. The second lists
 * and tests the registered SDKs, opens the diagnostics activity and turns on developer mode, so
 * that a scan with no button involved is shown. Both tests start TestBackend before composing or
 * launching anything.
 */
package store.transferit.transferitapp.ui.pages

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.transferit.core.data.SessionManager
import store.transferit.core.data.SessionManager.ButtonAction
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScanConstants
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.core.data.sdk.SdkManagerRegistry
import store.transferit.testing.TestBackend
import store.transferit.transferitapp.MainActivity
import store.transferit.transferitapp.ui.pages.debug.ScannerDiagnosticActivity

@RunWith(RobolectricTestRunner::class)
class ScannerAndDeveloperSettingsTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session = SessionManager(app)

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun toneAndButtonActionsAreSavedAndTakeEffect() {
        TestBackend.start()
        // deInit before init resets the singleton scanner left by earlier tests.
        ScannerManager.deInit()
        ScannerManager.init(app)
        // physical is Compose state, so the toggle's callback recomposes the screen with the new
        // value as well as saving it.
        var physical by mutableStateOf(false)
        compose.setContent { ScannerSettings(session, physical) { physical = it; session.setPhysicalButtonsEnabled(it) } }

        compose.onNodeWithText("Laser").performScrollTo().performClick()
        assertEquals(SessionManager.ScannerTone.LASER, session.getScannerTone())
        // The scanner service is told the new tone at once.
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == ScanConstants.ACTION_SET_CONFIG && it.getStringExtra(ScanConstants.EXTRA_SOUND_TYPE) == "laser"
        })
        compose.onAllNodesWithText("Universal scan")[0].performClick() // left
        compose.onAllNodesWithText("None")[1].performClick() // right
        // onNode requires one match, so the physical buttons switch is the only toggleable node,
        // and its callback saves true.
        compose.onNode(isToggleable()).performClick()
        assertEquals(ButtonAction.UNIVERSAL_SCAN, session.getLeftButtonAction())
        assertEquals(ButtonAction.NONE, session.getRightButtonAction())
        assertTrue(session.isPhysicalButtonsEnabled())

        // Outside developer mode only a UNIVERSAL_SCAN button shows what it read.
        ActivityScenario.launch(MainActivity::class.java).use {
            fun press(action: String, code: String) {
                // A scan result arrives as a broadcast with the code in the DATA extra; idling the
                // main looper delivers it before Compose settles.
                app.sendBroadcast(Intent(action).putExtra("DATA", code))
                shadowOf(Looper.getMainLooper()).idle()
                compose.waitForIdle()
            }
            press("com.android.key.right_scan_result", "RIGHT-1")
            // The right button is set to NONE, so its code must not appear.
            assertTrue(!hasText("RIGHT-1"))
            press("com.android.key.left_scan_result", "LEFT-1")
            // The left button is UNIVERSAL_SCAN, so its code shows under Scan Result.
            compose.waitUntil(5_000) { hasText("Scan Result") && hasText("LEFT-1") }
        }
    }

    @Test
    fun developerOptionsListAndTestTheSdks_openDiagnostics_andDeveloperModeShowsEveryScan() {
        TestBackend.start()
        // The session is saved before launch, so MainActivity starts with a user.
        session.saveSession(UserSession(1, 1, "ana", "Ana Santos", true, true, true, 9, 1))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Developer Options").performClick()

            // Every SDK the registry reports must have a row under its name.
            SdkManagerRegistry.getAllSdkStatus(app).forEach { compose.onNodeWithText(it.name).assertExists() }
            compose.onAllNodesWithText("Test").onFirst().performClick()
            compose.onNodeWithText("Test passed").assertExists()

            compose.onNodeWithText("Scanner Diagnostics").performScrollTo().performClick()
            // Robolectric records the started activity instead of running it, so the class of the
            // intent's component is compared.
            assertEquals(ScannerDiagnosticActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

            // The first toggle on the page is taken as developer mode, which the session then
            // confirms.
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            assertTrue(session.isDeveloperMode())
            // Called on the UI thread, as a real scan would be; with developer mode on, the result
            // shows without any button action.
            compose.runOnUiThread { ScannerManager.notifyScanResult("DEV-42") }
            compose.waitUntil(5_000) { hasText("Scan Result") && hasText("DEV-42") }
        }
    }
}
