/*
 * Drives page 1.2 through DynamicPageResolver against TestBackend, starting each test on today's
 * list with the seeded open session PI-0002. shown and gone poll for text for up to 30 s, click
 * scrolls by default, and scan delivers codes on the UI thread as the scanner would. The tests
 * create a session, add a shelf by scan and an item with a quantity, and finalize the session.
 * They also refuse an unknown item and a duplicate shelf, delete an item and a shelf, move a
 * session out of today's list by its header date, and show a server refusal on a finalized
 * session.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.testing.TestBackend

@RunWith(RobolectricTestRunner::class)
class PhysicalInventoryTest {
    // v2: effects resume on the test's scheduler (main thread), not on OkHttp's threads.
    @get:Rule
    val compose = createComposeRule()

    private val user = UserSession(1, 1, "ana", "Ana Santos", true, true, true, 9, 1)
    private var action: (() -> Unit)? = null
    private var back: (() -> Unit)? = null

    @Before
    fun open() {
        TestBackend.start()
        // Clears a scanner callback left by an earlier test, so the page from that test does not
        // take this test's scans.
        ScannerManager.setCallback(null)
        compose.setContent {
            DynamicPageResolver(1.2, user, onHeaderChange = { _, _, a, b -> action = a; back = b })
        }
        // Waiting for PI-0002 makes every test start with the list loaded.
        shown("PI-0002")
    }

    /**
     * substring is passed positionally; exact matching is needed where a short text such as 5
     * would match inside other texts.
     */
    private fun shown(text: String, substring: Boolean = true) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    // The page scrolls: a node below the fold takes no click until it is scrolled to (dialog
    // buttons don't scroll).
    private fun click(text: String, scroll: Boolean = true) = compose.onNodeWithText(text).run {
        if (scroll) performScrollTo()
        performClick()
    }

    private fun scan(code: String) = compose.runOnUiThread { ScannerManager.notifyScanResult(code) }

    // Opens today's seeded open session PI-0002 and its shelf SH-B1 (ITM-002, qty 4).
    private fun openSeededShelf() {
        click("PI-0002")
        shown("SH-B1")
        click("SH-B1")
        shown("ITM-002")
    }

    @Test
    fun newSessionGetsAShelfByScanAnItemWithQuantityAndIsFinalised() {
        // The header's add creates PI-0003 and opens it.
        compose.runOnUiThread { action!!() }
        shown("PI-0003")
        shown("Status: Open")

        scan("SH-Z9") // fills the Shelf Code field, which the added shelf's reload clears
        // The shelf row, not the editable field, must show SH-Z9 before it is clicked.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("SH-Z9") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        click("SH-Z9")
        shown("Shelf SH-Z9")

        scan("ITM-001")
        shown("ITM-001 - Blue T-Shirt M")
        compose.onNodeWithText("Quantity").performTextInput("5")
        click("Save Item")
        // The Quantity field goes away once the item is saved.
        gone("Quantity")
        shown("Blue T-Shirt M", substring = false) // the reloaded shelf items
        compose.onNodeWithText("5").assertExists()
        click("Close", scroll = false)
        gone("Shelf SH-Z9")
        shown("5", substring = false) // the shelf's total on the details table

        click("Finalize")
        shown("Status: Finalized")
        compose.onNodeWithText("Finalized").assertExists()   // handleFinalize's message
        click("OK", scroll = false)

        // Back on the list, the new session shows with its creator's name.
        compose.runOnUiThread { back!!() }
        shown("PI-0003")
        compose.onNodeWithText("Ana Santos").assertExists()
    }

    @Test
    fun unknownItemCodeIsRefusedWithItsMessageAndADuplicateShelfToo() {
        openSeededShelf()
        // The code is typed and checked with the button instead of scanned.
        compose.onNodeWithText("Item Code").performTextInput("ITM-999")
        compose.onNodeWithContentDescription("Check Item").performClick()
        shown("Item not found")
        // A refused code opens no Quantity field.
        compose.onAllNodesWithText("Quantity").assertCountEquals(0)

        click("Close", scroll = false)
        gone("Shelf SH-B1")
        compose.onNodeWithText("Shelf Code").performTextInput("SH-B1")
        // SH-B1 is already on this session, so the add is refused.
        compose.onNodeWithContentDescription("Add Shelf").performScrollTo().performClick()
        shown("Shelf already added")
    }

    @Test
    fun deletingAnItemAndTheShelfRemovesThem() {
        openSeededShelf()
        // The delete button is found by a content description that names the item.
        compose.onNodeWithContentDescription("Delete ITM-002").performClick()
        gone("ITM-002")

        click("Delete Shelf", scroll = false)
        gone("Shelf SH-B1")
        // Both the shelf view and its row in the table are gone, leaving the session without
        // shelves.
        gone("SH-B1")
        shown("No records found")
    }

    @Test
    fun savedHeaderDateAndRemarksMoveTheSessionOutOfTodaysListAndQuickSearchFindsIt() {
        click("PI-0002")
        shown("Status: Open")
        // A date other than today takes the session out of the today..today list once it is saved.
        compose.onNodeWithText("Date").performTextReplacement("2026-01-31")
        compose.onNodeWithText("Remarks").performTextInput("Recount")
        click("Save Header")
        shown("Date: 2026-01-31")

        compose.runOnUiThread { back!!() }
        shown("No records found")
        // Each key restarts the load; a cancelled load shows no error.
        "0002".forEach { compose.onNodeWithText("Search").performTextInput(it.toString()) }
        shown("PI-0002")
        compose.onAllNodesWithText("Load failed", substring = true).assertCountEquals(0)
        click("PI-0002")
        // Reopening the session shows the saved remarks.
        shown("Recount")
    }

    @Test
    fun aHeaderSaveTheServerRefusesShowsItsMessage() {
        click("PI-0002")
        shown("Status: Open")
        // The page still shows Open, so the refusal of the save must come from the server.
        runBlocking { RetrofitClient.instance.finalizeInventory(2, 1, 1) } // on another handheld
        click("Save Header")
        shown("Record is finalized")
    }
}
