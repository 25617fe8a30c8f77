/*
 * Holds the intent action and extra names used to talk to the scanner, with the broadcast and
 * service actions forming parallel scan, open, close, stop and result sets.
 */
package store.transferit.core.data.scanner

object ScanConstants {
    const val SERVICE_PACKAGE = "com.huayusoft.barcodeadmin"

    // Broadcast actions
    const val ACTION_SCAN = "raindi.decoder.SCAN"
    const val ACTION_OPEN = "raindi.decoder.OPEN"
    const val ACTION_CLOSE = "raindi.decoder.CLOSE"
    const val ACTION_STOP = "raindi.decoder.STOP"
    const val ACTION_RESULT = "raindi.decoder.RESULT"
    const val ACTION_SET_CONFIG = "com.raindi.scanner.ACTION_SETCONFIG"
    const val ACTION_SAVE_IMG = "raindi.decoder.SAVE_IMG"
    /**
     * Despite its ACTION_ prefix, this value and the EXTRA_ values below are short key names, not
     * dotted action strings.
     */
    const val ACTION_SCAN_CHARSET = "CHARSET"
    const val EXTRA_SAVE_IMG_ENABLE = "ENABLE"
    const val EXTRA_DATA = "DATA"
    const val EXTRA_SCANNER_DATA = "scannerdata"
    const val EXTRA_DATA_LOWER = "data"
    const val EXTRA_SOUND_TYPE = "sound_type"

    // Service actions
    const val ACTION_SCAN_SERVICE = "barcodeservice.decoder.SCAN"
    const val ACTION_OPEN_SERVICE = "barcodeservice.decoder.OPEN"
    const val ACTION_CLOSE_SERVICE = "barcodeservice.decoder.CLOSE"
    const val ACTION_STOP_SERVICE = "barcodeservice.decoder.STOP"
    const val ACTION_RESULT_SERVICE = "barcodeservice.decoder.RESULT"

    // All extras that may carry scan data
    val ALL_DATA_EXTRAS = arrayOf(EXTRA_DATA, EXTRA_DATA_LOWER, EXTRA_SCANNER_DATA)
}
