/*
 * Holds the fixed page menu, a title lookup by page id, and the left navigation drawer. LeftDrawer
 * draws two layers, both driven by the same isOpen state: a scrim that fades in and closes the
 * drawer when tapped, and a 300 dp surface that slides in from the left. The surface carries a
 * drag handler that shares totalDrag and isOpen with the caller. Inside the surface are the app
 * name and user name, the app destinations, and then every page group from pageMenu. Taps on
 * destinations and pages only call onDestination or onOpenPage and leave isOpen unchanged.
 */
package store.transferit.transferitapp.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import store.transferit.core.data.NavMenuGroup
import store.transferit.core.data.NavMenuItem
import store.transferit.transferitapp.AppDestinations
import store.transferit.transferitapp.R

/**
 * The pages DynamicPageResolver opens, by id, as the drawer and the dashboard list them. The
 * disabled entry is shown but opens nothing.
 */
internal val pageMenu = listOf(
    NavMenuGroup("Warehouse", listOf(NavMenuItem(1.1, "Parcel Dispatch"), NavMenuItem(1.2, "Physical Inventory"))),
    NavMenuGroup("Delivery", listOf(NavMenuItem(2.1, "DM Dispatch"))),
    NavMenuGroup(
        "Customer Service",
        listOf(
            NavMenuItem(3.1, "Customer Parcel"),
            NavMenuItem(3.2, "Customer Claim Stub"),
            NavMenuItem(3.3, "Customer Parcel for Release")
        )
    ),
    NavMenuGroup("Purchasing", listOf(NavMenuItem(4.1, "Sourcing")))
)

/** The menu title of a page id, the header's title until the page sends its own. */
internal fun pageTitle(pageId: Double): String =
    pageMenu.flatMap { it.items }.firstOrNull { it.id == pageId }?.title ?: "Page $pageId"

/**
 * Slides in over a scrim while isOpen is set. A tap on the scrim or a leftward swipe on the drawer
 * (LeftDrawerDragHandler) closes it.
 */
@Composable
internal fun LeftDrawer(
    isOpen: MutableState<Boolean>,
    totalDrag: MutableFloatState,
    userName: String,
    destinations: List<AppDestinations>,
    currentDestination: AppDestinations,
    currentPageId: Double?,
    onDestination: (AppDestinations) -> Unit,
    onOpenPage: (Double) -> Unit
) {
    // The scrim is emitted before the drawer surface, so when the caller stacks both, the surface
    // lies above it. The scrim fades, while the surface slides.
    AnimatedVisibility(visible = isOpen.value, enter = fadeIn(), exit = fadeOut()) {
        // With both the interaction source and the indication set to null, a tap shows no ripple.
        // The tap still consumes the touch, so content under the scrim cannot be reached while the
        // drawer is open.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(interactionSource = null, indication = null) { isOpen.value = false }
        )
    }
    // The lambda gets the full width and returns its negative. A 300 dp surface therefore starts
    // at -300 dp, enters from the left edge and leaves back to it.
    AnimatedVisibility(
        visible = isOpen.value,
        enter = slideInHorizontally { -it },
        exit = slideOutHorizontally { -it }
    ) {
        // This lives inside AnimatedVisibility, so remember keeps one handler across
        // recompositions while the drawer is shown. A new handler is built each time the drawer
        // opens again.
        val dragHandler = remember { LeftDrawerDragHandler(totalDrag, isOpen) }
        Surface(
            modifier = Modifier
                .fillMaxHeight()
                .width(300.dp)
                .testTag("leftDrawer")
                .pointerInput(Unit, dragHandler),
            shape = RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp),
            tonalElevation = 1.dp
        ) {
            // The column scrolls within the fixed full height, so long menus stay reachable. The
            // padding sits inside the scroll area and moves with the content.
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                Text(
                    stringResource(R.string.app_name),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
                // The user name shown under the app name. Nothing in the drawer changes it.
                Text(userName, modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.secondary)
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // A destination shows as selected only while no page is open. This keeps a
                // destination and a page item from being highlighted at the same time.
                destinations.forEach { destination ->
                    NavigationDrawerItem(
                        label = { Text(destination.label) },
                        icon = { Icon(destination.icon, contentDescription = null) },
                        selected = destination == currentDestination && currentPageId == null,
                        onClick = { onDestination(destination) }
                    )
                }
                // Every group starts with a divider, including the first, which also separates the
                // page groups from the destinations above.
                pageMenu.forEach { group ->
                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                    Text(
                        group.group,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                    )
                    // Each item shows its id as text: for example, 1.1 reads "1.1". A disabled
                    // item is dimmed to 38% alpha, and clickable(enabled = false) ignores its
                    // taps.
                    group.items.forEach { item ->
                        ListItem(
                            headlineContent = { Text(item.title) },
                            leadingContent = { Text(item.id.toString(), fontWeight = FontWeight.Bold) },
                            modifier = Modifier
                                .alpha(if (item.enabled) 1f else 0.38f)
                                .clickable(enabled = item.enabled) { onOpenPage(item.id) },
                            colors = ListItemDefaults.colors(
                                containerColor = if (item.id == currentPageId) {
                                    // Only the item whose id equals currentPageId gets the
                                    // container colour. When currentPageId is null, no page item
                                    // is highlighted.
                                    MaterialTheme.colorScheme.secondaryContainer
                                } else Color.Transparent
                            )
                        )
                    }
                }
            }
        }
    }
}
