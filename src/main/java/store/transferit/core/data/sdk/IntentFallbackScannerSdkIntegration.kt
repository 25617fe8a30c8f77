/*
 * Describes scanning through a generic intent action, a fallback that is always offered. Its
 * packageName holds the intent action string, and every check returns a constant true with a fixed
 * description.
 */
package store.transferit.core.data.sdk

import android.content.Context

class IntentFallbackScannerSdkIntegration : SdkIntegration {
    override val id: String = "intent_fallback_scanner_sdk"
    override val name: String = "Generic Intent Scanner Fallback"
    override val packageName: String = "android.intent.action.SCAN"
    override val libraryName: String = "Intent Action (ZXing / Standard)"

    override fun isAvailable(context: Context): Boolean = true
    override fun isConnected(context: Context): Boolean = true
    override fun getStatusDescription(context: Context): String = "Ready (Universal Fallback)"
    override fun testSdk(context: Context): Boolean = true
}
