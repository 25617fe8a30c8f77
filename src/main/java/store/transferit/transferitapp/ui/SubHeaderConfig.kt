/*
 * Bundles a sub-header's title with an optional icon and optional back and action callbacks, each
 * defaulting to null.
 */
package store.transferit.transferitapp.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class SubHeaderConfig(
    val title: String,
    val icon: ImageVector? = null,
    val onBack: (() -> Unit)? = null,
    val onAction: (() -> Unit)? = null
)
