/*
 * Drives the sourcing page on a Robolectric device against the in-memory backend from TestBackend.
 * Before each test it starts that backend, resets the printers, and renders the page for a fixed
 * session. It keeps the header action the page reports, then waits until the first sourcing row is
 * shown. The tests go through search or scan, then open an item. Printing is checked through
 * process-wide records: JCPrintApi.printed, POSConnect.sent and backend.requests.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.gengcon.www.jcprintersdk.JCPrintApi
import net.posprinter.POSConnect
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.transferit.core.data.UserSession
import store.transferit.core.data.printer.NiimbotPrinterManager
import store.transferit.core.data.printer.PrinterManager
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.stubs.BackendStub
import store.transferit.testing.TestBackend
import store.transferit.transferitapp.ui.pages.resetPrinters

@RunWith(RobolectricTestRunner::class)
class SourcingTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStub
    /**
     * Stays null until the page calls onHeaderChange, which stores its third argument here; the
     * scan test calls it with !!.
     */
    private var headerAction: (() -> Unit)? = null

    @Before
    fun openPage() {
        backend = TestBackend.start()
        // Runs before setContent in every test, because the printing test's first tap expects that
        // no printer is connected.
        resetPrinters(app)
        compose.setContent {
            DynamicPageResolver(4.1, UserSession(1, 1, "ana", "Ana Santos", true, true, true, 9, 1),
                onHeaderChange = { _, _, action, _ -> headerAction = action })
        }
        compose.waitUntil(10_000) { hasText("SRC-0001 Cotton shirts") }
    }

    /**
     * Counts exact, case-sensitive matches without asserting, so it can be polled inside
     * waitUntil.
     */
    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun open(item: String, code: String) {
        compose.onNodeWithText(item).performClick()
        compose.waitUntil(10_000) { hasText(code) }
    }

    @Test
    fun aSearchedItemPrintsItsLabelOnEitherPrinter_orSaysNoneIsConnected() {
        compose.onNode(hasSetTextAction()).performTextInput("Kitchen")
        compose.onNodeWithContentDescription("Search").performClick()
        // Waiting for the unmatched row to disappear proves the list now holds the search result,
        // not the initial rows.
        compose.waitUntil(10_000) { hasText("SRC-0002 Kitchen ware") && !hasText("SRC-0001 Cotton shirts") }
        open("SRC-0002 Kitchen ware", "KW-200")

        compose.onNodeWithText("Print Label").performScrollTo().performClick()
        // The toast is read right after the click, with no wait.
        assertEquals("No printer connected", ShadowToast.getTextOfLatestToast())

        NiimbotPrinterManager.connect("66:77:88:99:AA:BB", "B21-C2B1")
        compose.waitUntil(5_000) { NiimbotPrinterManager.isConnected.value }
        compose.onNodeWithText("Print Label").performClick()
        compose.waitUntil(5_000) { hasText("Label Preview") }
        compose.onNodeWithText("Print").performClick()
        // printed is a companion list that lives for the whole process, so this checks the content
        // of a label rather than a count.
        compose.waitUntil(5_000) { JCPrintApi.printed.any { "KW-200" in it.json && "SRP 849.00" in it.json } }

        NiimbotPrinterManager.disconnect()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The shadow gives the Robolectric device the name RPP02N.
        PrinterManager.connect(adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("RPP02N") })
        compose.waitUntil(5_000) { PrinterManager.isConnected() }
        Thread.sleep(2100) // PrinterManager refuses a print within 2 s of the last one
        compose.onNodeWithText("Print Label").performClick()
        // The check waits for CUT, then asserts the code and price texts in what was sent.
        compose.waitUntil(5_000) { "CUT" in POSConnect.sent }
        assertTrue("TEXT CODE: KW-200" in POSConnect.sent && "TEXT PRICE: 849.00" in POSConnect.sent)
    }

    @Test
    fun aScanSearches_andTheHeaderActionReloadsTheOpenItem() {
        compose.runOnUiThread { ScannerManager.notifyScanResult("Phone") }
        compose.waitUntil(10_000) { hasText("SRC-0003 Phone accessories") && !hasText("SRC-0001 Cotton shirts") }
        // The scanned text shows as its own node, exactly "Phone".
        compose.onNodeWithText("Phone").assertExists()
        open("SRC-0003 Phone accessories", "PA-301")

        // Counts the requests for item details recorded by the stub.
        fun detailLoads() = backend.requests.count { it == "Dashboard_4_1/print_small" }
        val before = detailLoads()
        compose.runOnUiThread { headerAction!!() }
        // Exactly one more request shows that the header action reloaded the item once.
        compose.waitUntil(10_000) { detailLoads() == before + 1 }
        // PA-300 is a second row of the item already opened, shown after the reload.
        compose.onNodeWithText("PA-300").assertExists()
    }
}
