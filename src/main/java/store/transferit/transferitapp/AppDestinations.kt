/*
 * Lists the top-level destinations, each pairing a display label with an AppIcons icon; their
 * ordinals follow the declaration order.
 */
package store.transferit.transferitapp

import androidx.compose.ui.graphics.vector.ImageVector
import store.transferit.transferitapp.ui.AppIcons

enum class AppDestinations(val label: String, val icon: ImageVector) {
    DASHBOARD("Dashboard", AppIcons.home),
    SETTINGS("Settings", AppIcons.settings),
    PRINTER_SETTINGS("Printer", AppIcons.print),
    SCANNER_SETTINGS("Scanner", AppIcons.menu),
    DEVELOPER("Developer Options", AppIcons.developer)
}
