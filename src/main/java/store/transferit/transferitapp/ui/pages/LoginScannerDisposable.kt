/*
 * Returned from a DisposableEffect; on disposal it sets the ScannerManager callback to null, so
 * later scans no longer reach the previously registered callback.
 */
package store.transferit.transferitapp.ui.pages

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult

import store.transferit.core.data.scanner.ScannerManager

class LoginScannerDisposable : DisposableEffectResult {
    override fun dispose() {
        Log.d("SCAN", "Clearing Login Scanner Callback")
        ScannerManager.setCallback(null)
    }
}
