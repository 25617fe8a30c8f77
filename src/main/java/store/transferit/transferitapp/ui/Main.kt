package store.transferit.transferitapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import store.transferit.core.data.SessionManager
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.transferitapp.AppDestinations
import store.transferit.transferitapp.ui.pages.DeveloperOptions
import store.transferit.transferitapp.ui.pages.PrinterSettings
import store.transferit.transferitapp.ui.pages.ScannerSettings
import store.transferit.transferitapp.ui.pages.Settings
import store.transferit.transferitapp.ui.pages.dynamic.DynamicPageResolver

/**
 * The signed-in shell: header, left drawer and the current destination. On DASHBOARD a non-null
 * current sub id is the open page. The header shows subHeaderConfig, which the settings screens
 * get from their set*SubHeader functions and pages set through onHeaderChange.
 */
@Composable
fun Main(
    userName: String,
    user: UserSession,
    sessionManager: SessionManager,
    developerMode: Boolean,
    onDeveloperModeChange: (Boolean) -> Unit,
    physicalButtonsEnabled: Boolean,
    onPhysicalButtonsChange: (Boolean) -> Unit,
    showIdsEnabled: Boolean,
    onShowIdsChange: (Boolean) -> Unit,
    onThemeChange: (SessionManager.ThemeMode) -> Unit,
    isSystemDark: Boolean,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val currentDestination = remember { mutableStateOf(AppDestinations.DASHBOARD) }
    val previousDestination = remember { mutableStateOf(AppDestinations.DASHBOARD) }
    val currentSubId = remember { mutableStateOf<Double?>(null) }
    val previousSubId = remember { mutableStateOf<Double?>(null) }
    val subHeaderConfig = remember { mutableStateOf<SubHeaderConfig?>(null) }
    val isLeftDrawerOpen = remember { mutableStateOf(false) }
    val totalDrag = remember { mutableFloatStateOf(0f) }
    // Kept here so the Settings switch shows a change at once; onThemeChange saves and applies it.
    var themeMode by remember { mutableStateOf(sessionManager.getThemeMode()) }
    val isSdkAvailable = remember { ScannerManager.isSdkAvailable(context) }

    val backToDashboard = {
        currentDestination.value = AppDestinations.DASHBOARD
        currentSubId.value = null
    }
    // Only a move away from the dashboard (or a page on it) is recorded, so Settings' back returns
    // there even after visiting the printer, scanner or developer screen.
    val navigateTo = { destination: AppDestinations ->
        if (currentDestination.value == AppDestinations.DASHBOARD) {
            previousDestination.value = AppDestinations.DASHBOARD
            previousSubId.value = currentSubId.value
        }
        currentDestination.value = destination
        currentSubId.value = null
        isLeftDrawerOpen.value = false
    }
    val openPage = { pageId: Double ->
        currentDestination.value = AppDestinations.DASHBOARD
        currentSubId.value = pageId
        isLeftDrawerOpen.value = false
    }

    // Launched before the page's own effect, so a page's onHeaderChange replaces this default.
    LaunchedEffect(currentDestination.value, currentSubId.value) {
        when (currentDestination.value) {
            AppDestinations.DASHBOARD -> subHeaderConfig.value = currentSubId.value?.let { pageId ->
                SubHeaderConfig(title = pageTitle(pageId), onBack = backToDashboard)
            }
            AppDestinations.SETTINGS ->
                setSettingsSubHeader(previousDestination, currentDestination, previousSubId, currentSubId, subHeaderConfig)
            AppDestinations.PRINTER_SETTINGS -> setPrinterSubHeader(subHeaderConfig, currentDestination, currentSubId)
            AppDestinations.SCANNER_SETTINGS -> setScannerSubHeader(subHeaderConfig, currentDestination, currentSubId)
            AppDestinations.DEVELOPER -> setDeveloperSubHeader(subHeaderConfig, currentDestination, currentSubId)
        }
    }

    // Off on the dashboard itself, so AppRoot's back-twice-to-exit handles it there.
    val isPageOpen = currentSubId.value != null
    BackHandler(enabled = isLeftDrawerOpen.value || isPageOpen || currentDestination.value != AppDestinations.DASHBOARD) {
        when {
            isLeftDrawerOpen.value -> isLeftDrawerOpen.value = false
            isPageOpen -> backToDashboard()
            else -> subHeaderConfig.value?.onBack?.invoke() ?: backToDashboard()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            MainHeader(
                title = subHeaderConfig.value?.title ?: currentDestination.value.label,
                userName = userName,
                config = subHeaderConfig.value,
                onMenu = { isLeftDrawerOpen.value = true },
                onLogout = onLogout
            )
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when (currentDestination.value) {
                    AppDestinations.DASHBOARD -> {
                        val pageId = currentSubId.value
                        if (pageId == null) {
                            Dashboard(user = user, onOpenPage = openPage)
                        } else {
                            DynamicPageResolver(
                                pageId = pageId,
                                userSession = user,
                                showIdsEnabled = showIdsEnabled,
                                onHeaderChange = { title, icon, action, back ->
                                    subHeaderConfig.value = SubHeaderConfig(
                                        title = title,
                                        icon = icon,
                                        onBack = back ?: backToDashboard,
                                        onAction = action
                                    )
                                },
                                onBack = backToDashboard
                            )
                        }
                    }
                    AppDestinations.SETTINGS -> Settings(
                        currentTheme = themeMode,
                        isSystemInDark = isSystemDark,
                        onThemeChange = { mode ->
                            themeMode = mode
                            onThemeChange(mode)
                        },
                        onNavigateToPrinter = { navigateTo(AppDestinations.PRINTER_SETTINGS) },
                        onNavigateToScanner = { navigateTo(AppDestinations.SCANNER_SETTINGS) },
                        onNavigateToDeveloper = { navigateTo(AppDestinations.DEVELOPER) },
                        isSdkAvailable = isSdkAvailable,
                        canUseDeveloper = user.is_admin
                    )
                    AppDestinations.PRINTER_SETTINGS -> PrinterSettings(sessionManager)
                    AppDestinations.SCANNER_SETTINGS ->
                        ScannerSettings(sessionManager, physicalButtonsEnabled, onPhysicalButtonsChange)
                    AppDestinations.DEVELOPER ->
                        DeveloperOptions(developerMode, onDeveloperModeChange, showIdsEnabled, onShowIdsChange)
                }
            }
        }

        // The scanner and developer entries follow the same gates as their rows in Settings.
        LeftDrawer(
            isOpen = isLeftDrawerOpen,
            totalDrag = totalDrag,
            userName = userName,
            destinations = AppDestinations.entries.filter {
                (it != AppDestinations.SCANNER_SETTINGS || isSdkAvailable) &&
                    (it != AppDestinations.DEVELOPER || user.is_admin)
            },
            currentDestination = currentDestination.value,
            currentPageId = currentSubId.value,
            onDestination = { destination ->
                if (destination == AppDestinations.DASHBOARD) {
                    backToDashboard()
                    isLeftDrawerOpen.value = false
                } else {
                    navigateTo(destination)
                }
            },
            onOpenPage = openPage
        )
    }
}

/**
 * The menu button, the back arrow and action of config when it has them, the title over the
 * user's name, and logout.
 */
@Composable
private fun MainHeader(
    title: String,
    userName: String,
    config: SubHeaderConfig?,
    onMenu: () -> Unit,
    onLogout: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer, tonalElevation = 2.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onMenu) {
                Icon(AppIcons.menu, contentDescription = "Menu")
            }
            config?.onBack?.let { back ->
                IconButton(onClick = back) {
                    Icon(AppIcons.arrowBack, contentDescription = "Back")
                }
            }
            Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    userName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                    maxLines = 1
                )
            }
            // A page may send an icon without an action; it shows, but does nothing.
            config?.icon?.let { icon ->
                IconButton(onClick = { config.onAction?.invoke() }, enabled = config.onAction != null) {
                    Icon(icon, contentDescription = title)
                }
            }
            IconButton(onClick = onLogout) {
                Icon(AppIcons.logout, contentDescription = "Logout")
            }
        }
    }
}
