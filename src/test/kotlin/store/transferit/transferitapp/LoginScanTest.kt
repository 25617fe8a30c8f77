/*
 * Drives MainActivity's Login screen by sending the vendor scanner's RESULT broadcast. The scanned
 * code is looked up on the test backend. One match opens the PIN screen for that user, several
 * open a list to pick from, and none shows a no-data message.
 */
package store.transferit.transferitapp

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.transferit.core.data.scanner.ScanConstants
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.testing.TestBackend

/** Login by scan: the vendor service's RESULT broadcast, through ScannerManager, to the Login screen. */
@RunWith(RobolectricTestRunner::class)
class LoginScanTest {
    /**
     * Order 0 makes this run before the compose rule launches MainActivity, so the backend URL is
     * set first.
     */
    @get:Rule(order = 0)
    val setUp = object : ExternalResource() {
        override fun before() {
            TestBackend.start()
            // ScannerManager outlives each test's Application: MainActivity starts it afresh.
            ScannerManager.deInit()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until the UI is idle, then sends the broadcast on the UI thread. It waits up to 10 s
     * for the text, since the lookup goes to the backend.
     */
    private fun scanAndWaitFor(code: String, text: String) {
        compose.waitForIdle()
        compose.runOnUiThread {
            compose.activity.sendBroadcast(Intent(ScanConstants.ACTION_RESULT).putExtra(ScanConstants.EXTRA_DATA, code))
        }
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun oneMatch_goesStraightToThePinScreen() {
        // EMP001 matches exactly one user.
        scanAndWaitFor("EMP001", "Enter PIN")
        compose.onNodeWithText("Welcome, Ana Santos").assertExists()
    }

    @Test
    fun severalMatches_openTheList_andTheChosenUserGetsThePinScreen() {
        // "Cruz" matches two users, so a list is shown.
        scanAndWaitFor("Cruz", "Search Result")
        compose.onNodeWithText("Ben Cruz").assertExists()
        compose.onNodeWithText("Carla Cruz").performClick()
        compose.onNodeWithText("Enter PIN").assertExists()
        compose.onNodeWithText("Welcome, Carla Cruz").assertExists()
    }

    @Test
    fun unknownCode_showsNoDataFound() {
        // The unmatched code is echoed in the message.
        scanAndWaitFor("NOBODY-9", "No data found for: NOBODY-9")
        compose.onNodeWithText("Enter PIN").assertDoesNotExist()
    }
}
