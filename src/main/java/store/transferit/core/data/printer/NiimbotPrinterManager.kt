/*
 * Wraps the JCPrintApi label-printer SDK in one process-wide object that connects to Bluetooth
 * printers, builds labels and prints them. SDK work is launched on a single-thread dispatcher, and
 * apart from isConnection and the saved-printer lookup it runs under apiMutex, so callers on any
 * thread are serialized. The SDK callback pushes connection, battery and cover changes into
 * StateFlows for observers. Until init has created the SDK, the other methods do nothing or return
 * null. Labels flow from generateLabelData, as JSON, print info and a preview, into executePrint,
 * which hands them to the printer as its buffer frees.
 */
package store.transferit.core.data.printer

import android.app.Application
import android.content.Context
import android.graphics.Bitmap

import com.gengcon.www.jcprintersdk.JCPrintApi
import com.gengcon.www.jcprintersdk.callback.Callback
import com.gengcon.www.jcprintersdk.callback.PrintCallback

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import store.transferit.core.data.SessionManager

object NiimbotPrinterManager {
    /**
     * Stays null until init runs, and is assigned only under apiMutex on sdkDispatcher.
     */
    private var api: JCPrintApi? = null
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * One thread means SDK calls never overlap and never run on the caller's thread; the executor
     * is never shut down.
     */
    private val sdkDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Held across whole draw, generate and print sequences so that one caller's drawEmptyLabel and
     * drawLabelText steps are not interleaved with another's.
     */
    private val apiMutex = Mutex()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _connectedAddress = MutableStateFlow<String?>(null)
    val connectedAddress: StateFlow<String?> = _connectedAddress.asStateFlow()

    private val _connectedName = MutableStateFlow<String?>(null)
    val connectedName: StateFlow<String?> = _connectedName.asStateFlow()

    /**
     * Reads 0 until the SDK reports a level.
     */
    private val _batteryLevel = MutableStateFlow(0)
    val batteryLevel: StateFlow<Int> = _batteryLevel.asStateFlow()

    private val _coverOpen = MutableStateFlow(false)
    val coverOpen: StateFlow<Boolean> = _coverOpen.asStateFlow()

    /**
     * jsonString comes from generateLabelJson, and infoJson keeps orientation 90 and the copies
     * requested at generation.
     */
    data class LabelData(
        val jsonString: String,
        val infoJson: String,
        val previewBitmap: Bitmap?
    )

    /**
     * Coordinates and sizes go straight into drawLabelText, in the same units as the 40 x 25 or 50
     * x 30 label size.
     */
    data class LabelElement(
        val key: String, val text: String,
        var x: Float, var y: Float, var width: Float, var height: Float,
        var fontSize: Float, var isBold: Boolean = false, var alignment: Int = 0
    )

    private val callback = object : Callback {
        override fun onConnectSuccess(address: String, type: Int) {
            _isConnected.value = true
            _connectedAddress.value = address
            // Keeps a name that connect set beforehand; without one, the address doubles as the
            // name.
            if (_connectedName.value == null) _connectedName.value = address
        }
        override fun onDisConnect() {
            _isConnected.value = false
            _connectedAddress.value = null
            // Cleared so that a later connection without a name falls back to the address.
            _connectedName.value = null
        }
        override fun onElectricityChange(electricity: Int) { _batteryLevel.value = electricity }
        // Status 0 is treated as cover open; every other value counts as closed.
        override fun onCoverStatus(status: Int) { _coverOpen.value = status == 0 }
        override fun onPaperStatus(status: Int) {}
        override fun onRfidReadStatus(status: Int) {}
        override fun onRibbonRfidReadStatus(status: Int) {}
        override fun onRibbonStatus(status: Int) {}
        override fun onFirmErrors() {}
    }

    /**
     * Returns before the SDK exists. The null check under the lock means repeated calls create it
     * once, and only the application context is passed on.
     */
    fun init(context: Context) {
        managerScope.launch(sdkDispatcher) {
            apiMutex.withLock {
                if (api == null) {
                    api = JCPrintApi.getInstance(callback)
                    api?.initSdk(context.applicationContext as Application)
                }
            }
        }
    }

    /**
     * The name is stored before connecting so that onConnectSuccess keeps it.
     */
    fun connect(address: String, name: String? = null) {
        managerScope.launch(sdkDispatcher) {
            apiMutex.withLock {
                _connectedName.value = name
                api?.connectBluetoothPrinter(address)
            }
        }
    }

    /**
     * Connects only when an address is saved and isConnection returns something other than 0,
     * which includes -1 before init.
     */
    fun autoConnect(sessionManager: SessionManager) {
        managerScope.launch(sdkDispatcher) {
            val (name, address) = sessionManager.getSavedNiimbotPrinter()
            if (address != null && isConnection() != 0) connect(address, name)
        }
    }

    fun disconnect() {
        managerScope.launch(sdkDispatcher) {
            apiMutex.withLock { api?.close() }
        }
    }

    // -1 when the SDK has not been initialised yet
    fun isConnection(): Int = api?.isConnection() ?: -1

    /**
     * Returns null when the SDK is not initialised or any call throws. For example, isBig false
     * with copies 2 gives a 40 x 25 label whose info has printQuantity 2.
     */
    suspend fun generateLabelData(elements: List<LabelElement>, copies: Int = 1, isBig: Boolean = false): LabelData? {
        return apiMutex.withLock {
            withContext(sdkDispatcher) {
                try {
                    val localApi = api ?: return@withContext null
                    val labelWidth = if (isBig) 50f else 40f
                    val labelHeight = if (isBig) 30f else 25f

                    localApi.drawEmptyLabel(labelWidth, labelHeight, 0, ArrayList())
                    elements.forEach { el ->
                        localApi.drawLabelText(
                            el.x, el.y, el.width, el.height, el.text, "SimSun", el.fontSize,
                            0, el.alignment, 0, 1, 0f, 1f, booleanArrayOf(el.isBold, false, false, false)
                        )
                    }

                    // The SDK returns the label as bytes, decoded here as UTF-8.
                    val dataJsonString = localApi.generateLabelJson().toString(Charsets.UTF_8)
                    val infoJson = """
                {
                  "printerImageProcessingInfo": {
                    "orientation": 90,
                    "margin": [0,0,0,0],
                    "printQuantity": $copies,
                    "horizontalOffset": 0.0,
                    "verticalOffset": 0.0,
                    "width": $labelWidth,
                    "height": $labelHeight,
                    "printMultiple": "8.0",
                    "epc": ""
                  }
                }
                """.trimIndent()

                    // The preview is rendered with orientation 0, while the stored info keeps 90.
                    // The replace only matches the template's exact spacing.
                    val finalBitmap = localApi.generatePreviewImage(dataJsonString, infoJson.replace("\"orientation\": 90", "\"orientation\": 0"))
                    LabelData(dataJsonString, infoJson, finalBitmap)
                } catch (e: Exception) { null }
            }
        }
    }

    /**
     * Wraps one label in a list for the batch overload.
     */
    fun executePrint(labelData: LabelData, copies: Int = 1, density: Int = 3) {
        executePrint(listOf(labelData), copies, density)
    }

    /**
     * Returns at once when uninitialised or the list is empty. The api instance is captured before
     * launching.
     */
    fun executePrint(labels: List<LabelData>, copiesPerLabel: Int = 1, density: Int = 3) {
        val localApi = api ?: return
        if (labels.isEmpty()) return

        managerScope.launch(sdkDispatcher) {
            apiMutex.withLock {
                // For example, 3 labels at 2 copies each gives 6.
                val totalQuantity = labels.size * copiesPerLabel
                localApi.setTotalPrintQuantity(totalQuantity)
                // Counts labels already handed to the printer; only onBufferFree advances it.
                var pagesCommitted = 0

                // Print mode and label type are fixed at 1 here, whereas printTestWithSettings
                // takes them as parameters.
                localApi.startPrintJob(density, 1, 1, object : PrintCallback {
                    override fun onProgress(page: Int, quantity: Int, errorMap: HashMap<String, Any>) {
                        // Ends the job at the last label's last copy, which is page 3 and quantity
                        // 2 for 3 labels at 2 copies.
                        if (page == labels.size && quantity == copiesPerLabel) {
                            localApi.endPrintJob()
                        }
                    }
                    override fun onError(error: Int) {}
                    override fun onError(error: Int, value: Int) {}
                    override fun onCancelJob(state: Boolean) {}

                    // Commit as many pending labels as the printer buffer can take
                    override fun onBufferFree(page: Int, bufferSize: Int) {
                        val remainingPages = labels.size - pagesCommitted
                        if (remainingPages > 0) {
                            // With 5 labels, 2 committed and a buffer of 2, the batch is indices 2
                            // to 3 and pagesCommitted becomes 4.
                            val batchSize = minOf(remainingPages, bufferSize)
                            val batch = labels.subList(pagesCommitted, pagesCommitted + batchSize)
                            // Each label's info asks for this job's copies, whatever it was generated with.
                            val infos = batch.map { it.infoJson.replace(Regex("\"printQuantity\": \\d+"), "\"printQuantity\": $copiesPerLabel") }
                            localApi.commitData(batch.map { it.jsonString }, infos)
                            pagesCommitted += batchSize
                        }
                    }
                })
            }
        }
    }

    /**
     * Prints a fixed 40 x 25 test label. Any exception is swallowed, including api!! throwing
     * before init.
     */
    fun printTestWithSettings(quantity: Int, printMode: Int, density: Int, labelType: Int) {
        managerScope.launch(sdkDispatcher) {
            apiMutex.withLock {
                try {
                    api?.drawEmptyLabel(40f, 25f, 0, ArrayList())
                    api?.drawLabelText(2f, 2f, 36f, 8f, "NIIMBOT TEST", "SimSun", 4f, 0, 1, 1, 0, 0f, 1f, booleanArrayOf(false, false, false, false))
                    val json = api!!.generateLabelJson().toString(Charsets.UTF_8)
                    // Built inline with orientation 0, unlike the 90 stored by generateLabelData.
                    val info = "{\"printerImageProcessingInfo\":{\"orientation\":0,\"margin\":[0,0,0,0],\"printQuantity\":$quantity,\"horizontalOffset\":0.0,\"verticalOffset\":0.0,\"width\":40.0,\"height\":25.0,\"printMultiple\":\"8.0\",\"epc\":\"\"}}"
                    api?.setTotalPrintQuantity(quantity)
                    api?.startPrintJob(density, printMode, labelType, object : PrintCallback {
                        // Single-page job, ended once the copy count reaches quantity.
                        override fun onProgress(page: Int, copy: Int, errorMap: HashMap<String, Any>) { if (page == 1 && copy == quantity) api?.endPrintJob() }
                        override fun onError(error: Int) {}
                        override fun onError(error: Int, value: Int) {}
                        override fun onCancelJob(state: Boolean) {}
                        // Commits the one label whenever the printer reports free buffer for page
                        // 1 or below.
                        override fun onBufferFree(page: Int, bufferSize: Int) { if (page <= 1) api?.commitData(listOf(json), listOf(info)) }
                    })
                } catch (e: Exception) {}
            }
        }
    }
}
