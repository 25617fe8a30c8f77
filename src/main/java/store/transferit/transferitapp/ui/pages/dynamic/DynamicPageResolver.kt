/*
 * Maps a numeric page id to the composable that renders that page, passing on the session, the
 * show-ids flag and the header callback, and falls back to PageNotFound with the back action for
 * any unknown id.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import store.transferit.core.data.UserSession

@Composable
fun DynamicPageResolver(
    pageId: Double,
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ -> },
    onBack: () -> Unit = {}
) {
    // Ids are Double literals compared for exact equality, so a value such as 1.1 only matches if
    // it arrives unchanged rather than computed by arithmetic.
    when (pageId) {
        1.1  -> ParcelDispatch(userSession, showIdsEnabled = showIdsEnabled, onHeaderChange = onHeaderChange)
        1.2  -> PhysicalInventory(userSession, showIdsEnabled, onHeaderChange)
        2.1  -> DMDispatch(userSession, showIdsEnabled, onHeaderChange)
        3.1  -> CustomerParcel(userSession, showIdsEnabled, onHeaderChange)
        3.2  -> CustomerClaimStub(userSession, showIdsEnabled, onHeaderChange)
        3.3  -> CustomerParcelRelease(userSession, showIdsEnabled, onHeaderChange)
        4.1  -> Sourcing(userSession, showIdsEnabled, onHeaderChange)
        else -> PageNotFound(pageId, onBack)
    }
}
