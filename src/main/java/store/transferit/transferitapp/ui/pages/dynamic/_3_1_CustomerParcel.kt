package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import store.transferit.core.data.UserSession

/**
 * Page 3.1: the filter card and records table of 3.3, with scans going into its search field.
 */
@Composable
fun CustomerParcel(
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ -> }
) {
    CustomerRecordsPage(
        "Customer Parcel", "Customer Parcel Records", showIdsEnabled, onHeaderChange,
        ::CustomerParcelScanCallback, ::CustomerParcelScanDisposable
    )
}
