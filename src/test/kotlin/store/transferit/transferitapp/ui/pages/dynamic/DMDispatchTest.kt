/*
 * Drives page 2.1 through DynamicPageResolver against TestBackend, whose seeded data and request
 * log the tests read. onHeaderChange hands over the header's add and back actions, which the tests
 * call on the UI thread. The tests cover creating and finalizing a record with a scanned and a
 * typed parcel, a failed list load and a refused parcel code, and remarks that survive a save and
 * a reload. waitText polls because every step waits on the backend.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.testing.TestBackend

/** Page 2.1 as DynamicPageResolver opens it, against the backend stand-in (user Ana Santos). */
@RunWith(RobolectricTestRunner::class)
class DMDispatchTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Started when the test instance is built, so each test's page loads from a backend with its
     * own data and failure paths.
     */
    private val backend = TestBackend.start()
    /**
     * Set by onHeaderChange and null until the page reports its header.
     */
    private var action: (() -> Unit)? = null
    private var back: (() -> Unit)? = null

    private fun open() = compose.setContent {
        DynamicPageResolver(2.1, UserSession(1, 1, "ana", "Ana Santos", true, true, true, 9, 1), onHeaderChange = { _, _, a, b -> action = a; back = b })
    }

    /**
     * Matches substrings and waits for an exact count, so a count of 1 also fails when the text
     * appears twice.
     */
    private fun waitText(text: String, count: Int = 1) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == count
    }

    private fun scan(code: String) = compose.runOnUiThread { ScannerManager.notifyScanResult(code) }

    @Test
    fun newRecordGetsTwoParcelsAndIsFinalized() {
        open()
        waitText("DM-0002") // today's record; yesterday's DM-0001 is outside today..today
        compose.onNodeWithText("DM-0001").assertDoesNotExist()
        compose.runOnUiThread { action!!() } // the header's add
        waitText("DM-0003")
        compose.onNodeWithText("Created by: Ana Santos").assertExists()

        scan("P-1003")
        waitText("Parcels (1)")
        compose.onNodeWithText("Parcel Code").performTextInput("P-1004")
        // The IME action submits the typed code, and the count of two shows it was added like the
        // scanned one.
        compose.onNodeWithText("Parcel Code").performImeAction()
        waitText("Parcels (2)")
        // No OK dialog follows the add, and focus returns to Parcel Code for the next entry.
        compose.onNodeWithText("OK").assertDoesNotExist()
        compose.onNodeWithText("Mark Lim").assertExists()
        compose.onNodeWithText("Parcel Code").assertIsFocused()

        compose.onNodeWithText("Finalize").performClick()
        waitText("Finalized", 2) // the message and the record's status
        compose.onNodeWithText("Finalize").assertIsNotEnabled()
        // The backend data confirms that fin is stored as "1" and the parcels are kept in the
        // order they were added.
        val rec = backend.data.dm_records.first { it.code == "DM-0003" }
        assertEquals("1", rec.fin)
        assertEquals(listOf("P-1003", "P-1004"), rec.lines.map { it.code })
    }

    @Test
    fun failuresAndRefusedCodesShowTheirMessages() {
        // The list path is made to fail, so the first load fails and the app reports it to
        // Logs/error.
        backend.failPaths += "Dashboard_2_1/list"
        open()
        waitText("Failed to load")
        compose.waitUntil(10_000) { "Logs/error" in backend.requests.toList() }
        compose.onNodeWithText("OK").performClick()
        // Cleared before searching, so the next load succeeds.
        backend.failPaths.clear()
        compose.onNodeWithText("Search").performTextInput("0002")
        waitText("DM-0002")
        compose.onNodeWithText("DM-0002").performClick()
        waitText("Parcels (1)")

        scan("P-1001") // on DM-0001 already
        waitText("Parcel already dispatched")
        compose.onNodeWithText("OK").performClick()
        // The refused code leaves the parcel count unchanged.
        compose.onNodeWithText("Parcels (1)").assertExists()
    }

    @Test
    fun savedRemarksComeBackOnReload() {
        open()
        waitText("DM-0002")
        compose.onNodeWithText("DM-0002").performClick()
        waitText("Parcels (1)")
        compose.onNodeWithText("Remarks").performTextReplacement("Afternoon run")
        compose.onNodeWithText("Save Remarks").performClick()
        // The save is checked in the backend data before the reload, so the reload shows remarks
        // that came from the server.
        compose.waitUntil(10_000) { backend.data.dm_records.first { it.id == 2 }.remarks == "Afternoon run" }

        // The header's back returns to the list, and reopening the record loads it again.
        compose.runOnUiThread { back!!() }
        waitText("Dispatch Records")
        compose.onNodeWithText("DM-0002").performClick()
        waitText("Parcels (1)")
        waitText("Afternoon run")
    }
}
