/*
 * Puts the Scanner subheader into shared UI state; its back action leads to Settings with no
 * sub-item id selected.
 */
package store.transferit.transferitapp.ui

import androidx.compose.runtime.MutableState
import store.transferit.transferitapp.AppDestinations

// Set Scanner subheader
fun setScannerSubHeader(
  subHeaderConfig: MutableState<SubHeaderConfig?>,
  currentDestination: MutableState<AppDestinations>,
  currentSubId: MutableState<Double?>,
) {
  // The title is fixed text, and back always targets SETTINGS whichever screen opened the scanner
  // page.
  subHeaderConfig.value = SubHeaderConfig(
    title = "Scanner",
    onBack = {
      currentDestination.value = AppDestinations.SETTINGS
      currentSubId.value = null
    },
  )
}
