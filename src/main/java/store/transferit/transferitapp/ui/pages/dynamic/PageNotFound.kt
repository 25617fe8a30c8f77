/*
 * Fallback screen for a page id with no page: a warning icon, a title, a line naming the id, and a
 * button that calls onBack. Its content is centred both vertically and horizontally, with 16 dp
 * between items.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import store.transferit.transferitapp.ui.AppIcons

/**
 * Shown by DynamicPageResolver for an id it has no page for; the button calls onBack.
 */
@Composable
fun PageNotFound(pageId: Double, onBack: () -> Unit) {
    // The centred vertical arrangement with 16 dp spacing keeps the group in the middle of the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            AppIcons.warning,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Text("Page Not Found", style = MaterialTheme.typography.headlineSmall)
        // The id is printed as a Double, so an id of 9.9 reads "No page exists for id 9.9."
        Text(
            "No page exists for id $pageId.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        // The button does nothing itself except call onBack.
        Button(onClick = onBack) {
            Icon(AppIcons.arrowBack, contentDescription = null)
            Text("Go Back", modifier = Modifier.padding(start = 8.dp))
        }
    }
}
