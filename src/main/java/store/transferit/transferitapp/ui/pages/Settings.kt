/*
 * Draws the settings screen as a scrolling column of titled cards: a dark-theme switch, links to
 * printer and scanner settings, and an optional developer link. It holds no state of its own. It
 * derives the switch position from currentTheme and isSystemInDark and reports every action
 * through the callbacks, so the caller must store the chosen theme and pass it back as
 * currentTheme before the switch visibly moves.
 */
package store.transferit.transferitapp.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material.icons.outlined.DeveloperMode
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import store.transferit.core.data.SessionManager

/**
 * The navigation callbacks default to empty lambdas, so their rows still render and react to taps
 * but do nothing unless a handler is supplied. Both visibility flags default to true, so omitting
 * them shows every row.
 */
@Composable
fun Settings(
    currentTheme: SessionManager.ThemeMode,
    isSystemInDark: Boolean,
    onThemeChange: (SessionManager.ThemeMode) -> Unit,
    onNavigateToPrinter: () -> Unit = {},
    onNavigateToScanner: () -> Unit = {},
    onNavigateToDeveloper: () -> Unit = {},
    isSdkAvailable: Boolean = true,
    canUseDeveloper: Boolean = true
) {

    // Resolve active UI state for the live switch representation
    val isActuallyDark = when (currentTheme) {
        // The when has no else branch, so a new ThemeMode value must be mapped here before this
        // compiles.
        SessionManager.ThemeMode.DARK -> true
        SessionManager.ThemeMode.LIGHT -> false
        // Only SYSTEM depends on the device. For example, SYSTEM with isSystemInDark true gives
        // true, so the switch shows checked even though no explicit dark choice was stored.
        SessionManager.ThemeMode.SYSTEM -> isSystemInDark
    }

    // verticalScroll comes before padding, so the 16 dp inset lies inside the scrolling content
    // and moves with it. spacedBy puts 16 dp between each section title and its card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Appearance",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        // The card is tinted with surfaceVariant at 40 percent opacity. Each ListItem inside sets
        // a transparent container so this tint shows through rather than being covered by the
        // item's own color.
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
            )
        ) {
            // In SYSTEM mode the supporting text reads "Following System (Dark)" or "(Light)" from
            // isSystemInDark; otherwise it reads "Enabled" or "Disabled". The switch always
            // reports DARK or LIGHT, so toggling it leaves SYSTEM mode. For example, SYSTEM on a
            // dark device shows checked, and switching off calls onThemeChange(LIGHT).
            ListItem(
                headlineContent = { Text("Dark Theme") },
                supportingContent = {
                    Text(
                        if (currentTheme == SessionManager.ThemeMode.SYSTEM) {
                            "Following System (${if (isSystemInDark) "Dark" else "Light"})"
                        } else if (isActuallyDark) "Enabled" else "Disabled"
                    )
                },
                leadingContent = { Icon(Icons.Outlined.Palette, contentDescription = null) },
                trailingContent = {
                    Switch(
                        checked = isActuallyDark,
                        onCheckedChange = { manualEnabled ->
                            onThemeChange(
                                if (manualEnabled) SessionManager.ThemeMode.DARK else SessionManager.ThemeMode.LIGHT
                            )
                        }
                    )
                },
                colors = ListItemDefaults.colors(
                    containerColor = Color.Transparent
                )
            )
        }

        Text(
            text = "Hardware Configuration",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
            )
        ) {
            // The inner Column stacks the printer row, and optionally the divider and scanner row,
            // so they share one rounded card background.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The clickable modifier makes the whole row the tap target, not just the arrow
                // icon.
                ListItem(
                    headlineContent = { Text("Printer Settings") },
                    supportingContent = { Text("Calibrate IP paddings and test alignment") },
                    leadingContent = { Icon(Icons.Outlined.Print, contentDescription = null) },
                    trailingContent = { Icon(Icons.Filled.ArrowRight, null) },
                    modifier = Modifier.clickable { onNavigateToPrinter() },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
                // The divider and the scanner row are gated together. Without the SDK, the card
                // holds only the printer row and no stray divider is left at its bottom.
                if (isSdkAvailable) {
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                    ListItem(
                        headlineContent = { Text("Barcode Scanner") },
                        supportingContent = { Text("Configure scanning triggers and symbologies") },
                        leadingContent = { Icon(Icons.Outlined.QrCodeScanner, contentDescription = null) },
                        trailingContent = { Icon(Icons.Filled.ArrowRight, null) },
                        modifier = Modifier.clickable { onNavigateToScanner() },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                }
            }
        }

        // Render the Developer & Diagnostics section only when canUseDeveloper is set
        if (canUseDeveloper) {
            // The title and the card sit in the same if block, so the heading never appears
            // without its card.
            Text(
                text = "Developer & Diagnostics",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                )
            ) {
                // Tapping this row calls onNavigateToDeveloper; with the default lambda, nothing
                // happens.
                ListItem(
                    headlineContent = { Text("Tools Console") },
                    supportingContent = { Text("Snapshot local hardware registers & market logs") },
                    leadingContent = { Icon(Icons.Outlined.DeveloperMode, contentDescription = null) },
                    trailingContent = { Icon(Icons.Filled.ArrowRight, null) },
                    modifier = Modifier.clickable { onNavigateToDeveloper() },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
        }
    }
}
