/*
 * Manages one Bluetooth receipt printer through the net.posprinter library and prints a test
 * receipt, an item label, a run of parcel dispatch slips and a single bitmap label. connect and
 * autoConnect launch connectInternal on managerScope; it closes any old connection, opens a new
 * one, and leaves the outcome to connectListener. connectListener marks the link live, retries
 * once, or falls back to handleDisconnect. Every print method passes canPrint, then works on a
 * background coroutine and reports through the _progress StateFlow. Each one ends in IDLE unless
 * it failed. pausePrint, resumePrint and cancelPrint only rewrite _progress, and the parcel
 * dispatch loop reads it back between labels.
 */
package store.transferit.core.data.printer

import android.bluetooth.BluetoothDevice
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.posprinter.IConnectListener
import net.posprinter.IDeviceConnection
import net.posprinter.POSConnect
import net.posprinter.POSPrinter
import store.transferit.core.data.ParcelDispatchDetails
import store.transferit.core.data.SessionManager
import store.transferit.core.data.utils.QRCodeUtil

/**
 * A single process-wide instance, so the connection, retry counters, listener and progress are
 * shared by every caller.
 */
object PrinterManager {

    private const val TAG = "PrinterManager"

    // ---- Anti-double-print lock ----
    private var lastPrintTime = 0L
    private const val PRINT_DEBOUNCE_MS = 2000L

    // ---- Auto-reconnect config ----
    private const val MAX_RETRIES = 1

    /**
     * PAUSED and CANCELLED are set only by the pause, resume and cancel methods. ERROR is never
     * cleared by a finishing job, so it stays visible until the next print starts or cancelPrint
     * overwrites it.
     */
    enum class PrintState { IDLE, PRINTING, PAUSED, CANCELLED, ERROR }

    /**
     * current is the 1-based index of the label being printed and total is the number of labels;
     * both are 0 outside a job. errorMessage is filled only alongside ERROR, and can still be null
     * there when the exception had no message.
     */
    data class PrintProgress(
        val state: PrintState = PrintState.IDLE,
        val current: Int = 0,
        val total: Int = 0,
        val errorMessage: String? = null
    )

    // ---- State ----
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Written by every print method and by pause, resume and cancel. It is read by canPrint and by
     * the dispatch loop between labels. Internal visibility lets other code in the module set it
     * too, while outside callers use the read-only progress.
     */
    internal val _progress = MutableStateFlow(PrintProgress())

    val progress: StateFlow<PrintProgress> = _progress.asStateFlow()

    /**
     * Replaced on every connection attempt after the previous one is closed, so at most one device
     * connection is held here at a time.
     */
    internal var curConnect: IDeviceConnection? = null
    /**
     * Becomes true only when connectListener reports code 1, and false through handleDisconnect. A
     * connection object can exist while this is still false.
     */
    private var _isConnected = false
    /**
     * Counts retries since the last connect or autoConnect call. With MAX_RETRIES at 1, a failure
     * is followed by one retry at most.
     */
    private var retryCount = 0
    /**
     * True from the start of connectInternal until the listener reports success or
     * handleDisconnect runs. Both connect and autoConnect check it to avoid stacking attempts.
     */
    private var isConnecting = false

    /**
     * Set at the start of a first attempt, before the result is known, so during connecting it
     * names the target rather than a confirmed device. Cleared by handleDisconnect.
     */
    var connectedDeviceName: String? = null
        private set
    var connectedDeviceAddress: String? = null
        private set

    /** Guard: prevents double-print within debounce window */
    private fun canPrint(): Boolean {
        // A call inside the 2000 ms window, or while a job is printing or paused, is refused
        // without moving lastPrintTime, so the window counts from the last accepted call. An
        // accepted call starts a new window even if the print methods then return for lack of a
        // connection.
        val now = System.currentTimeMillis()
        // PAUSED counts as busy, so a new job cannot start while a paused dispatch run is waiting
        // to resume.
        val busy = _progress.value.state == PrintState.PRINTING || _progress.value.state == PrintState.PAUSED
        if (now - lastPrintTime < PRINT_DEBOUNCE_MS || busy) {
            return false
        }
        lastPrintTime = now
        return true
    }

    /**
     * Callbacks raised from connectListener and handleDisconnect.
     */
    interface PrinterListener {
        fun onConnected()
        fun onDisconnected()
        fun onError()
    }

    /**
     * Replaced on each init call; when it is null, connection changes are tracked silently.
     */
    private var listener: PrinterListener? = null

    // ----------------------------------------------------------------
    // Init
    // ----------------------------------------------------------------

    fun init(context: Context, listener: PrinterListener? = null) {
        // The application context is passed so that this long-lived singleton keeps no reference
        // to an Activity.
        POSConnect.init(context.applicationContext)
        this.listener = listener
    }

    /**
     * Resets all connection state and notifies the listener. It does not close curConnect
     * (disconnect does that first) and leaves _progress untouched.
     */
    private fun handleDisconnect() {
        isConnecting = false
        _isConnected = false
        retryCount = 0
        connectedDeviceName = null
        connectedDeviceAddress = null
        listener?.onDisconnected()
    }

    // ----------------------------------------------------------------
    // Connection helpers
    // ----------------------------------------------------------------

    fun connect(device: BluetoothDevice) {
        // A device with no name becomes "", which matches neither "niimbot" nor any prefix, so it
        // is allowed through.
        val rawName = device.name ?: ""
        val nameLower = rawName.lowercase()

        // Gate: Niimbot printers are not connected through this manager
        if (isNiimbot(nameLower)) return

        // Only a repeat request for the address already being connected is dropped. A different
        // address goes ahead, and its connectInternal closes the current connection.
        if (isConnecting && connectedDeviceAddress == device.address) return

        // A fresh user request gets its own retry, even if an earlier attempt used it up.
        retryCount = 0
        managerScope.launch { connectInternal(device.address, device.name) }
    }

    /**
     * Expects a lowercase name; both callers lowercase before calling. Matching is by startsWith,
     * so any name beginning with a listed string is excluded. For example, "b21-xyz" is already
     * caught by "b2", and "c1-receipt" is caught by "c1".
     */
    internal fun isNiimbot(name: String): Boolean {
        // 1. Direct check
        if (name.contains("niimbot")) return true
        
        // 2. Check known model prefixes
        val knownPrefixes = listOf(
            "d11", "d110", "d101", "b1", "b2", "b21", "b3", "b3s", "b31", "b32",
            "b4", "m2", "m3", "k2", "k3", "c1", "n1", "p1", "p18", "t2", "t8",
            "b50", "b11", "b203", "a20", "a203", "a8", "s6", "s3", "jc-", "jcb3s",
            "z401", "t6", "t7", "mp3k", "tp2m", "mp2m", "ep2m", "ep3m"
        )
        return knownPrefixes.any { name.startsWith(it) }
    }

    /**
     * Runs on managerScope. isRetry keeps the stored name and address; the retry path passes in
     * the same values it read from them.
     */
    private suspend fun connectInternal(address: String, name: String?, isRetry: Boolean = false) {
        try {
            isConnecting = true
            if (!isRetry) {
                connectedDeviceName = name
                connectedDeviceAddress = address
            }

            // The old connection is closed and there is a 500 ms pause before a new device is
            // created, so switching printers never leaves two connections open through this field.
            curConnect?.close()
            delay(500)

            curConnect = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH)
            // The result arrives later through connectListener; until then isConnecting stays true
            // and _isConnected keeps its old value.
            curConnect?.connect(address, connectListener)

        } catch (_: Exception) {
            // A first attempt or a retry that throws resets state, so later connects are not
            // skipped.
            handleDisconnect()
        }
    }

    /**
     * Codes other than 1, 2 and 4 are ignored and change no state.
     */
    private val connectListener = IConnectListener { code, _, _ ->
        when (code) {
            // Connected
            1 -> {
                isConnecting = false
                _isConnected = true
                retryCount = 0
                listener?.onConnected()
            }
            // Connection failed or interrupted
            2,
            4 -> {
                val addr = connectedDeviceAddress
                val nameVal = connectedDeviceName
                // Worked case: the first failure sees retryCount 0, sets it to 1 and retries after
                // 2 s. If the retry fails too, retryCount is 1, not below MAX_RETRIES, so
                // handleDisconnect runs. addr is null after a disconnect has cleared it, which
                // also ends retries.
                if (addr != null && retryCount < MAX_RETRIES) {
                    retryCount++
                    managerScope.launch {
                        delay(2000)
                        connectInternal(addr, nameVal, isRetry = true)
                    }
                } else {
                    handleDisconnect()
                }
            }
        }
    }

    /**
     * Closes first, then clears state, so isConnected reports false from here on.
     */
    fun disconnect() {
        curConnect?.close()
        handleDisconnect()
    }

    /**
     * Only printParcelDispatch looks at PAUSED, between labels. A single-label job keeps printing,
     * and its finally block sets IDLE when it ends.
     */
    fun pausePrint() {
        if (_progress.value.state == PrintState.PRINTING) {
            _progress.value = _progress.value.copy(state = PrintState.PAUSED)
        }
    }

    fun resumePrint() {
        if (_progress.value.state == PrintState.PAUSED) {
            _progress.value = _progress.value.copy(state = PrintState.PRINTING)
        }
    }

    /**
     * A single-label job that is already running is not stopped by this; its finally block turns
     * CANCELLED back into IDLE when it ends.
     */
    fun cancelPrint() {
        // Overwrites progress whatever the current state, counters included. A running
        // printParcelDispatch stops before its next label.
        _progress.value = PrintProgress(PrintState.CANCELLED, 0, 0, null)
    }

    fun isConnected() = _isConnected

    /**
     * Unlike connect, this skips whenever any connection is live or in progress, whatever the
     * address.
     */
    fun autoConnect(sessionManager: SessionManager) {
        val (name, address) = sessionManager.getSavedPrinter()
        if (address != null && !_isConnected && !isConnecting) {
            // Ignore the placeholder address
            if (address == "00:00:00:00:00:01") return
            
            // Gate: Don't attempt auto-connect to ESC/POS if it looks like a Niimbot
            if (name != null && isNiimbot(name.lowercase())) return
            
            // Starts with a full retry allowance, as connect does.
            retryCount = 0
            managerScope.launch { connectInternal(address, name) }
        }
    }

    // ----------------------------------------------------------------
    // Test Print
    // ----------------------------------------------------------------

    fun printTestReceipt(
        content: String = "EXTERNAL TEST",
        paperSize: SessionManager.PaperSize = SessionManager.PaperSize.MM_80
    ) {
        if (!canPrint()) return
        // With no connection this returns without touching _progress, so the caller sees no ERROR,
        // unlike printParcelDispatch and printUPL.
        val connect = curConnect ?: return
        if (!_isConnected) return

        managerScope.launch {
            try {
                // Reported as a single unit of work, 1 of 1.
                _progress.value = PrintProgress(PrintState.PRINTING, 1, 1, null)
                val printer = POSPrinter(connect)
                printer.initializePrinter()
                
                // Any paper size other than MM_80 gets the narrower 32-character layout.
                val charsPerLine = if (paperSize == SessionManager.PaperSize.MM_80) 48 else 32
                val separator = "-".repeat(charsPerLine)

                printer.printText("EXTERNAL TEST\n", 1, 8, 0)
                printer.printString(separator + "\n")
                
                // Add some basic info
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                printer.printString("Date: " + sdf.format(java.util.Date()) + "\n")
                printer.printString(separator + "\n")

                val qrSize = if (paperSize == SessionManager.PaperSize.MM_80) 300 else 240
                // Width limit handed to printBitmap: 576 for MM_80 and 384 for every other size.
                val maxPx = if (paperSize == SessionManager.PaperSize.MM_80) 576 else 384
                val qrBitmap = QRCodeUtil.createQRCodeBitmap(content, qrSize, qrSize)
                // If the QR bitmap cannot be made, the receipt prints without it.
                if (qrBitmap != null) {
                    printer.printBitmap(qrBitmap, 1, maxPx)
                }

                printer.printString("\n" + separator + "\n")
                printer.feedLine(4)
                printer.cutHalfAndFeed(1)

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Print Error", e)
                _progress.value = _progress.value.copy(state = PrintState.ERROR, errorMessage = e.message)
            } finally {
                // A failure stays visible as ERROR; any other ending, cancel included, goes back
                // to IDLE.
                if (_progress.value.state != PrintState.ERROR) {
                    _progress.value = PrintProgress(PrintState.IDLE, 0, 0, null)
                }
            }
        }
    }

    fun printLabelDirect(
        code: String,
        price: String,
        desc: String,
        supplierCode: String,
        min: String,
        color: String,
        size: String,
        paperSize: SessionManager.PaperSize = SessionManager.PaperSize.MM_80
    ) {
        if (!canPrint()) return
        val connect = curConnect ?: return
        if (!_isConnected) return

        managerScope.launch {
            try {
                _progress.value = PrintProgress(PrintState.PRINTING, 1, 1, null)

                val printer = POSPrinter(connect)
                printer.initializePrinter()

                val is80 = paperSize == SessionManager.PaperSize.MM_80
                val charsPerLine = if (is80) 48 else 32
                val separator = "-".repeat(charsPerLine)
                
                printer.printText("ITEM LABEL\n", 1, 8, if (is80) 0x11 else 1)
                printer.printString(separator + "\n")
                
                // Add Price and Code on separate lines
                val fontSize = 8
                val dHeight = if (is80) 0x11 else 1
                printer.printText("CODE: $code\n", 0, fontSize, dHeight)
                printer.printText("PRICE: $price\n", 0, fontSize, dHeight)
                printer.printString(separator + "\n")

                printer.printText("Desc: $desc\n", 0, 8, 0)
                // The supplier line is left out when the code is blank; the other fields always
                // print, even when empty.
                if (supplierCode.isNotBlank()) {
                    printer.printText("Supp Code: $supplierCode\n", 0, 8, 0)
                }
                printer.printText("Min Order: $min\n", 0, 8, 0)
                printer.printText("Color: $color\n", 0, 8, 0)
                printer.printText("Size: $size\n", 0, 8, 0)
                printer.printString(separator + "\n")
                
                printer.feedLine(2)

                printer.cutHalfAndFeed(1)

            } catch (e: Exception) {
                android.util.Log.e(TAG, "printLabelDirect Error", e)
                _progress.value = _progress.value.copy(state = PrintState.ERROR, errorMessage = e.message)
            } finally {
                if (_progress.value.state != PrintState.ERROR) {
                    _progress.value = PrintProgress(PrintState.IDLE, 0, 0, null)
                }
            }
        }
    }

    fun printParcelDispatch(data: ParcelDispatchDetails, paperSize: SessionManager.PaperSize) {
        if (!canPrint()) return
        if (!_isConnected || curConnect == null) {
            _progress.value = PrintProgress(PrintState.ERROR, 0, 0, "Printer not connected")
            return
        }

        managerScope.launch {
            // curConnect is read again inside the coroutine, because it may have changed or been
            // cleared since the check above.
            val connect = curConnect ?: return@launch
            // Parsing examples: "3" gives 3 labels; "0" or "-2" becomes 1; null or "abc" also
            // gives 1.
            val totalLabels = data.parcel_cnt?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            _progress.value = PrintProgress(PrintState.PRINTING, 0, totalLabels, null)

            for (i in 1..totalLabels) {
                // Polls every 500 ms while paused. CANCELLED is checked after the wait, so
                // cancelling while paused ends the loop at once.
                while (_progress.value.state == PrintState.PAUSED) { delay(500) }
                if (_progress.value.state == PrintState.CANCELLED) break

                // current is advanced before label i prints, so an error at label 3 of 5 leaves
                // current at 3.
                _progress.value = _progress.value.copy(current = i)

                try {
                    val printer = POSPrinter(connect)
                    printer.initializePrinter()

                    val is80 = paperSize == SessionManager.PaperSize.MM_80
                    val charsPerLine = if (is80) 48 else 32
                    val separator = "-".repeat(charsPerLine)

                    // 1. HEADER (Double Height)
                    val headerDH = if (is80) 0x11 else 1
                    // Only the last two characters of the id are printed: "10457" gives "**57",
                    // and a null id gives "**??".
                    printer.printText("PARCEL DISPATCH **${data.id?.takeLast(2) ?: "??"}\n", 
                        1, 8, headerDH)

                    // 2. QR CODE (Centered)
                    val qrContent = data.qrcode ?: ""
                    // With a null or empty qrcode the QR step is skipped and the slip prints text
                    // only.
                    if (qrContent.isNotEmpty()) {
                        val qrSize = if (is80) 380 else 260
                        val qrBitmap = QRCodeUtil.createQRCodeBitmap(qrContent, qrSize, qrSize)
                        if (qrBitmap != null) {
                            printer.printBitmap(qrBitmap, 1, qrSize)
                        }
                    }

                    printer.printString(separator + "\n")

                    // 3. DETAILS (Double Height for core fields)
                    val detailDH = if (is80) 0x11 else 1
                    
                    // "To" and "C/O"
                    printer.printText("To: ${data.send_to ?: "---"}\n", 0, 8, detailDH)
                    // The C/O line is printed only when attention has non-blank text.
                    if (!data.attention.isNullOrBlank()) {
                        printer.printText("C/O: ${data.attention}\n", 0, 8, detailDH)
                    }
                    
                    // "Via"
                    printer.printText("Via: ${data.via ?: "---"}\n", 0, 8, 0)
                    
                    // "From"
                    val fromText = "From: ${data.location ?: "---"}" + 
                                  if (!data.prep_by.isNullOrBlank()) " - ${data.prep_by}" else ""
                    // With location "Main" and prep_by "Sam" this prints "From: Main - Sam"; a
                    // blank prep_by leaves off the dash part.
                    printer.printText(fromText + "\n", 0, 8, 0)

                    printer.printString(separator + "\n")
                    
                    // 4. BOTTOM ROW (Date and Label counter) -> enforce alignment
                    val dateText = data.date_ ?: ""
                    val counterText = "$i / $totalLabels"
                    
                    // Pad to align right
                    // Right-aligns the counter. On 80 mm, a 10-character date and "2 / 5" (5
                    // characters) leave 48 − 10 − 5 = 33 spaces. If the text is too long, one
                    // space is still kept and the line may wrap.
                    val spaces = charsPerLine - dateText.length - counterText.length
                    val paddingSpaces = " ".repeat(if (spaces > 0) spaces else 1)
                    printer.printString(dateText + paddingSpaces + counterText + "\n")

                    printer.feedLine(1)
                    printer.cutHalfAndFeed(0)
                    
                    // Pauses only between labels, not after the last one.
                    if (i < totalLabels) delay(500)
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Print Error at label $i", e)
                    // An exception stops the remaining labels, and return@launch skips the IDLE
                    // reset below, so ERROR stays with current at the failed label.
                    _progress.value = _progress.value.copy(state = PrintState.ERROR, errorMessage = e.message)
                    return@launch
                }
            }

            // A cancelled run also lands here after break, so CANCELLED becomes IDLE once the loop
            // ends.
            if (_progress.value.state != PrintState.ERROR) {
                _progress.value = PrintProgress(PrintState.IDLE, 0, 0, null)
            }
        }
    }

    fun printUPL(data: ParcelDispatchDetails, paperSize: SessionManager.PaperSize) {
        if (!canPrint()) return
        if (!_isConnected || curConnect == null) {
            _progress.value = PrintProgress(PrintState.ERROR, 0, 0, "Printer not connected")
            return
        }

        managerScope.launch {
            val connect = curConnect ?: return@launch
            // Always one label: total 1, current raised to 1 just below.
            _progress.value = PrintProgress(PrintState.PRINTING, 0, 1, null)
            try {
                _progress.value = _progress.value.copy(current = 1)

                val printer = POSPrinter(connect)
                printer.initializePrinter()

                val is80 = paperSize == SessionManager.PaperSize.MM_80
                val maxPx = if (is80) 576 else 384
                
                // Landscape layout: text on the left, QR (35% of width) on the right
                val qrSize = (maxPx * 0.35).toInt()
                val rightMargin = 20
                val textWidth = maxPx - qrSize - rightMargin
                
                val qrContent = data.qrcode ?: ""
                // qrContent may be empty here; if no bitmap comes back, the QR is left out and the
                // text still prints.
                val qrBitmap = QRCodeUtil.createQRCodeBitmap(qrContent, qrSize, qrSize)

                // Measure text dimensions
                val textPaint = android.text.TextPaint().apply {
                    color = android.graphics.Color.BLACK
                    textSize = 28f
                    typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
                    isAntiAlias = true
                }
                val detailPaint = android.text.TextPaint().apply {
                    color = android.graphics.Color.BLACK
                    textSize = 22f
                    typeface = android.graphics.Typeface.DEFAULT
                    isAntiAlias = true
                }
                val linePaint = android.graphics.Paint().apply {
                    color = android.graphics.Color.BLACK
                    strokeWidth = 2f
                }

                // StaticLayout wraps the text at textWidth, so a long code spreads over several
                // lines and raises the layout height.
                val headerLayout = android.text.StaticLayout.Builder.obtain(
                    data.code ?: "---", 0, (data.code ?: "---").length, textPaint, textWidth
                ).build()

                val branchLayout = android.text.StaticLayout.Builder.obtain(
                    data.send_to ?: "---", 0, (data.send_to ?: "---").length, textPaint, textWidth
                ).build()

                val detailsLayout = android.text.StaticLayout.Builder.obtain(
                    data.details ?: "", 0, (data.details ?: "").length, detailPaint, textWidth
                ).build()

                // Total height should be enough for text, but at least the QR height to house it JUST beside it.
                val textHeight = headerLayout.height + branchLayout.height + detailsLayout.height + 20
                // The canvas is at least as tall as the QR. For example, text layouts adding up to
                // 150 px give 170, which is raised to 201 on MM_80.
                val totalHeight = textHeight.coerceAtLeast(qrSize)
                val combinedBitmap = android.graphics.Bitmap.createBitmap(maxPx, totalHeight, android.graphics.Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(combinedBitmap)
                canvas.drawColor(android.graphics.Color.WHITE)

                // Draw Text content on the left
                var currentY = 2f
                // StaticLayout draws from the canvas origin, so the canvas is moved down to
                // currentY and restored, leaving later drawing unshifted.
                canvas.save()
                canvas.translate(0f, currentY)
                headerLayout.draw(canvas)
                canvas.restore()
                // Each rule sits 5 px below its block, and the next block starts 10 px below the
                // rule.
                currentY += headerLayout.height + 5
                canvas.drawLine(0f, currentY, textWidth.toFloat(), currentY, linePaint)
                
                currentY += 10f
                canvas.save()
                canvas.translate(0f, currentY)
                branchLayout.draw(canvas)
                canvas.restore()
                currentY += branchLayout.height + 5
                canvas.drawLine(0f, currentY, textWidth.toFloat(), currentY, linePaint)

                currentY += 10f
                canvas.save()
                canvas.translate(0f, currentY)
                detailsLayout.draw(canvas)
                canvas.restore()

                // Draw QR Code on the right
                if (qrBitmap != null) {
                    // Example: a total height of 260 with a 201 px QR gives a top offset of 29.5.
                    val topOffset = (totalHeight - qrSize) / 2f // Center vertically
                    // The QR sits flush with the right edge at x = maxPx − qrSize (375 on MM_80),
                    // leaving the 20 px margin between the text column at 355 and the QR.
                    canvas.drawBitmap(qrBitmap, (maxPx - qrSize).toFloat(), topOffset, null)
                }

                // Print complete landscape bitmap
                printer.printBitmap(combinedBitmap, 0, maxPx)
                
                printer.feedLine(1)
                printer.cutHalfAndFeed(0)

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Unregistered Print Error", e)
                _progress.value = _progress.value.copy(state = PrintState.ERROR, errorMessage = e.message)
            } finally {
                if (_progress.value.state != PrintState.ERROR) {
                    _progress.value = PrintProgress(PrintState.IDLE, 0, 0, null)
                }
            }
        }
    }
}
