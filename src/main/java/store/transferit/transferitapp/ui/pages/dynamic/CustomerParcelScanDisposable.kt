/*
 * Detaches the shared scanner callback when its Compose effect is disposed, so later scans stop
 * updating this page.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.DisposableEffectResult
import store.transferit.core.data.scanner.ScannerManager

class CustomerParcelScanDisposable : DisposableEffectResult {
    override fun dispose() {
        ScannerManager.setCallback(null)
    }
}
