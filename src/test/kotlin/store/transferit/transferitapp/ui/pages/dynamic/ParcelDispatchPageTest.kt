/*
 * Drives page 1.1 through DynamicPageResolver with TestBackend and the receipt printer classes,
 * whose sent commands are recorded in POSConnect.sent. setUp resets the shared PrinterManager,
 * clears that record, composes the page and captures the header's back action. connectPrinter
 * saves a printer in the session and autoconnects it. The tests cover opening a scanned dispatch
 * and printing one label per parcel, creating a UPL after one refused attempt, and receiving a
 * parcel by a scanned employee, with the server's errors shown when the parcel or the receiver is
 * unknown.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import net.posprinter.POSConnect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.transferit.core.data.SessionManager
import store.transferit.core.data.UserSession
import store.transferit.core.data.printer.PrinterManager
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.testing.TestBackend

@RunWith(RobolectricTestRunner::class)
class ParcelDispatchPageTest {
    @get:Rule
    val compose = createComposeRule()

    private val backend = TestBackend.start()
    private val user = UserSession(1, 1, "ana", "Ana Santos", true, true, true, 9, 1)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set by each onHeaderChange; the first test waits for it to turn null once the list shows.
     */
    private var headerBack: (() -> Unit)? = null

    @Before
    fun setUp() {
        // init, disconnect and cancelPrint clear the connection and job state the singleton keeps
        // from earlier tests.
        PrinterManager.init(context)
        PrinterManager.disconnect()
        PrinterManager.cancelPrint()
        POSConnect.sent.clear()
        compose.setContent {
            DynamicPageResolver(1.1, user, onHeaderChange = { title, _, _, back ->
                assertEquals("Parcel Dispatch", title)
                headerBack = back
            })
        }
    }

    private fun connectPrinter() {
        // autoConnect takes the printer from the session, so saving it first is what lets it
        // connect.
        SessionManager(context).savePrinter("POS-80", "AA:BB:CC:DD:EE:01")
        PrinterManager.autoConnect(SessionManager(context))
        compose.waitUntil(10_000) { PrinterManager.isConnected() }
    }

    /**
     * Checks presence without waiting; waitFor polls it.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    private fun scan(code: String) {
        // waitForIdle first lets pending composition and effects finish before the scan is
        // delivered.
        compose.waitForIdle()
        compose.runOnUiThread { ScannerManager.notifyScanResult(code) }
    }

    // PrinterManager refuses a print within 2 s of the last one it accepted.
    private fun clickAfterPrintDebounce(label: String) {
        Thread.sleep(2100)
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    @Test
    fun scannedDispatchOpensAndPrintsOneLabelPerParcelOnceThePrinterIsConnected() {
        waitFor("PD-0001")
        scan("PD-0002")
        // Scanning PD-0002 filters the list, so PD-0001 drops out.
        compose.waitUntil(10_000) { !shown("PD-0001") }
        // The scanned code also sits in the search field, so the row is the clickable node that
        // takes no text.
        compose.onNode(hasText("PD-0002") and hasClickAction() and !hasSetTextAction()).performClick()
        waitFor("Print Labels")
        compose.onNodeWithText("Cebu Branch").assertExists()

        clickAfterPrintDebounce("Print Labels")
        // Without a connection the print is refused with a message, and nothing is sent.
        waitFor("Printer not connected")
        assertEquals(emptyList<String>(), POSConnect.sent)

        connectPrinter()
        clickAfterPrintDebounce("Print Labels")
        compose.waitUntil(10_000) {
            // Five CUT commands, one per parcel of this dispatch, together with the job back at
            // IDLE, mean every label is out.
            POSConnect.sent.count { it == "CUT" } == 5 &&
                PrinterManager.progress.value.state == PrinterManager.PrintState.IDLE
        }
        assertEquals(5, POSConnect.sent.count { it.startsWith("TEXT PARCEL DISPATCH **2") })
        // Only one line ends with 5 / 5, so each label numbers its own parcel out of the total.
        assertEquals(1, POSConnect.sent.count { it.startsWith("TEXT 2026-12-16") && it.endsWith("5 / 5") })

        // The header's back closes the details; on the list it is left to the shell.
        compose.runOnUiThread { headerBack!!() }
        waitFor("Parcel Dispatches")
        compose.waitUntil(10_000) { headerBack == null }
    }

    @Test
    fun createdUplShowsItsNewCodeAndPrints() {
        connectPrinter()
        compose.onNodeWithText("UPL").performClick()
        waitFor("UPL-0002")
        compose.onNodeWithText("New UPL").performClick()
        // Typing cebu filters the branches, and the match is then chosen by its full name.
        compose.onNodeWithText("Branch").performTextInput("cebu")
        waitFor("Cebu Branch")
        compose.onNodeWithText("Cebu Branch").performClick()
        compose.onNodeWithText("Box").performClick()
        compose.onNodeWithText("Details").performTextInput("Spare parts")

        // create_upl is made to fail once, so the error path shows before a create that succeeds.
        backend.failPaths += "Dashboard_1_1/create_upl"
        compose.onNodeWithText("Create & Print").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Failed", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("OK").performClick()
        backend.failPaths.clear()
        clickAfterPrintDebounce("Create & Print")
        waitFor("UPL-0003")
        compose.waitUntil(10_000) { POSConnect.sent.count { it == "CUT" } == 1 }
        // The UPL label is sent as one bitmap 576 pixels wide, and one CUT follows it.
        assertEquals(1, POSConnect.sent.count { it.startsWith("BITMAP 576x") })
        // The code UPL-0003 right after UPL-0002 shows that the failed attempt used no code.
        val created = backend.data.upls.last()
        assertEquals(listOf("UPL-0003", "Cebu Branch", "Box", "Spare parts"),
            listOf(created.code, created.send_to, created.via, created.details))
    }

    @Test
    fun scannedParcelIsReceivedByTheScannedEmployee() {
        compose.onNodeWithText("Receiving").performClick()
        scan("P-1003")
        waitFor("Scan the receiving employee")
        // Employees are scanned as id|name, and the page shows them as name (id).
        scan("2|Ben Cruz")
        waitFor("Ben Cruz (2)")
        compose.onNodeWithText("Receive").performClick()
        waitFor("Parcel received")
        // received_by holds the employee id from the scan.
        assertEquals(2, backend.data.parcels.first { it.code == "P-1003" }.received_by)
    }

    @Test
    fun unknownParcelAndUnknownReceiverShowTheServerErrorAndReceiveNothing() {
        compose.onNodeWithText("Receiving").performClick()
        scan("P-9999")
        waitFor("Parcel not found")
        compose.onNodeWithText("OK").performClick()
        // Dismissing the error returns the page to waiting for a parcel.
        compose.onNodeWithText("Scan a parcel code").assertExists()

        scan("P-1001")
        waitFor("Scan the receiving employee")
        scan("99|Nobody")
        waitFor("Nobody (99)")
        compose.onNodeWithText("Receive").performClick()
        // The unknown employee is shown as scanned, and the refusal comes from the server as HTTP
        // 404.
        waitFor("Failed: HTTP 404 Not Found")
        assertEquals(false, shown("Parcel received"))
        // received_by stays null in the backend after the refusal.
        assertNull(backend.data.parcels.first { it.code == "P-1001" }.received_by)
    }
}
