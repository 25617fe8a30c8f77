/*
 * Drives the printer settings screen against Robolectric's Bluetooth shadows and the printer SDK
 * classes, whose recorded output (POSConnect.sent, JCPrintApi.printed) the tests read back. Before
 * each test, resetPrinters and pairAndOpen leave the singleton managers disconnected with empty
 * records and bond one device of each printer kind. connectBoth clicks both devices and waits
 * until both managers report connected. The tests then check saving and reconnection, paper size
 * and label type, copies, and the parcel job's pause, resume and cancel, sleeping 2.1 s before
 * prints to clear PrinterManager's refusal window.
 */
package store.transferit.transferitapp.ui.pages

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ApplicationProvider
import com.gengcon.www.jcprintersdk.JCPrintApi
import kotlinx.coroutines.runBlocking
import net.posprinter.POSConnect
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.transferit.core.data.ParcelDispatchDetails
import store.transferit.core.data.SessionManager
import store.transferit.core.data.printer.NiimbotPrinterManager
import store.transferit.core.data.printer.PrinterManager
import store.transferit.core.data.printer.PrinterManager.PrintState

/** Both printers disconnected, the managers' listener dropped and the stand-ins emptied. */
internal fun resetPrinters(app: Application) {
    // The managers are singletons shared across tests, so connections left by an earlier test are
    // closed here before anything connects.
    PrinterManager.init(app)
    PrinterManager.disconnect()
    NiimbotPrinterManager.init(app)
    NiimbotPrinterManager.disconnect()
    // Clearing the recorded commands and jobs lets each test count only what it caused itself.
    POSConnect.sent.clear()
    JCPrintApi.printed.clear()
}

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session = SessionManager(app)
    /**
     * Name and address pairs for the bonded devices: the name is the text clicked on screen, and
     * the whole pair is what the session must save.
     */
    private val receipt = "RPP02N" to "00:11:22:33:44:55"
    private val label = "B21-C2B1" to "66:77:88:99:AA:BB"

    @Before
    fun pairAndOpen() {
        resetPrinters(app)
        // The permission is granted and the adapter enabled before setContent, so both are in
        // place when the screen first composes.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(listOf(receipt, label).map { (name, address) ->
            adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        }.toSet())
        compose.setContent { PrinterSettings(session) }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun connectBoth() {
        click(receipt.first)
        click(label.first)
        // Both managers connect asynchronously; waiting on both flags lets later steps assume two
        // connected printers.
        compose.waitUntil(10_000) { PrinterManager.isConnected() && NiimbotPrinterManager.isConnected.value }
    }

    @Test
    fun choosingPairedDevicesConnectsAndSavesEachKind_andStartReconnectsThem() {
        connectBoth()
        assertEquals(receipt.second, POSConnect.connectedAddress)
        assertEquals(receipt, session.getSavedPrinter().let { it.first to it.second })
        assertEquals(label, session.getSavedNiimbotPrinter().let { it.first to it.second })

        // Two Disconnect buttons show once both printers are connected, and each click removes
        // one, so onFirst is used twice with an idle wait between the clicks.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Disconnect").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Disconnect").onFirst().performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("Disconnect").onFirst().performClick()
        compose.waitUntil(5_000) { !PrinterManager.isConnected() && !NiimbotPrinterManager.isConnected.value }

        // What MainActivity runs at start.
        PrinterManager.autoConnect(session)
        NiimbotPrinterManager.autoConnect(session)
        // autoConnect takes the printers from the session, so reconnecting after the disconnect
        // proves the earlier saves.
        compose.waitUntil(10_000) { PrinterManager.isConnected() && NiimbotPrinterManager.isConnected.value }
    }

    @Test
    fun testPrintsFollowThePaperSizeAndLabelType() {
        connectBoth()
        Thread.sleep(2100) // PrinterManager refuses a print within 2 s of the last one
        click("58 mm")
        assertEquals(SessionManager.PaperSize.MM_58, session.getPaperSize())
        click("Test Print")
        compose.waitUntil(5_000) { "CUT" in POSConnect.sent }
        // On 58 mm paper the rule is 32 dashes with no 48-dash rule; the 80 mm run below expects
        // 48, so the rule width follows the paper size.
        assertTrue("TEXT " + "-".repeat(32) in POSConnect.sent)
        assertTrue(POSConnect.sent.none { it == "TEXT " + "-".repeat(48) })

        // Cleared so that the second run's CUT and rule are not confused with the first run's.
        POSConnect.sent.clear()
        Thread.sleep(2100)
        click("80 mm")
        click("Test Print")
        compose.waitUntil(5_000) { "CUT" in POSConnect.sent }
        assertTrue("TEXT " + "-".repeat(48) in POSConnect.sent)

        click("Black mark")
        assertEquals(2, session.getNiimbotLabelType())
        click("Test Label")
        // The label job is recognised by the test text inside the JSON that the SDK received.
        compose.waitUntil(5_000) { JCPrintApi.printed.any { "NIIMBOT TEST" in it.json } }
    }

    @Test
    fun aLabelPrintsTheCopiesItsPrintAsksFor() {
        connectBoth()
        // generateLabelData suspends, so runBlocking waits for the label before it is printed.
        val label = runBlocking {
            NiimbotPrinterManager.generateLabelData(listOf(NiimbotPrinterManager.LabelElement("code", "KW-200", 2f, 2f, 36f, 8f, 4f)))
        }
        NiimbotPrinterManager.executePrint(label!!, copies = 2)
        compose.waitUntil(5_000) { JCPrintApi.printed.isNotEmpty() }
        // A single job carrying copies = 2 shows that the copy count goes to the SDK in one job
        // rather than as repeated prints.
        assertEquals(listOf(2), JCPrintApi.printed.map { it.copies })
    }

    @Test
    fun parcelLabelsPrintOnePerParcel_andPauseResumeCancelHoldAndStopTheJob() {
        connectBoth()
        // Counts the header lines that start each parcel label of this dispatch.
        fun labels() = POSConnect.sent.count { it.startsWith("TEXT PARCEL DISPATCH **07") }
        Thread.sleep(2100)
        PrinterManager.printParcelDispatch(ParcelDispatchDetails(id = "1007", parcel_cnt = "3", qrcode = "PD-0007"), SessionManager.PaperSize.MM_80)
        // parcel_cnt 3 must give three labels, and the job must return to IDLE before the next job
        // starts.
        compose.waitUntil(10_000) { labels() == 3 && PrinterManager.progress.value.state == PrintState.IDLE }

        POSConnect.sent.clear()
        Thread.sleep(2100)
        PrinterManager.printParcelDispatch(ParcelDispatchDetails(id = "1007", parcel_cnt = "5"), SessionManager.PaperSize.MM_58)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Pause").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pause").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Resume").fetchSemanticsNodes().isNotEmpty() }
        // The short sleep lets a label already being sent finish, so printedBeforePause is a
        // stable count.
        Thread.sleep(300)
        val printedBeforePause = labels()
        Thread.sleep(2100)
        // A second job is refused while this one is paused.
        PrinterManager.printParcelDispatch(ParcelDispatchDetails(id = "1007", parcel_cnt = "5"), SessionManager.PaperSize.MM_58)
        Thread.sleep(600)
        // An unchanged count shows both that the pause held and that the second job printed
        // nothing.
        assertEquals(printedBeforePause, labels())

        compose.onNodeWithText("Resume").performClick()
        compose.waitUntil(5_000) { labels() > printedBeforePause }
        compose.onNodeWithText("Cancel").performClick()
        compose.waitUntil(5_000) { PrinterManager.progress.value.state == PrintState.IDLE }
        // Fewer than five labels proves that Cancel stopped the job before every parcel printed.
        assertTrue(labels() < 5)
    }
}
