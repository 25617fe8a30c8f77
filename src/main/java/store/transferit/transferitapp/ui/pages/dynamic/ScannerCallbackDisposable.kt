/*
 * Effect result that clears the scanner callback by setting it to null on dispose.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.DisposableEffectResult
import store.transferit.core.data.scanner.ScannerManager

private class ScannerCallbackDisposable : DisposableEffectResult {
    override fun dispose() {
        ScannerManager.setCallback(null)
    }
}
