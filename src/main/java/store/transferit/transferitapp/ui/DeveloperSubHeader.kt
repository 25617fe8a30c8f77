/*
 * Puts the Developer subheader into shared UI state; its back action returns to Settings and
 * clears the sub-item id.
 */
package store.transferit.transferitapp.ui

import androidx.compose.runtime.MutableState
import store.transferit.transferitapp.AppDestinations

// Set Developer subheader
fun setDeveloperSubHeader(
  subHeaderConfig: MutableState<SubHeaderConfig?>,
  currentDestination: MutableState<AppDestinations>,
  currentSubId: MutableState<Double?>,
) {
  // The onBack lambda captures the state holders themselves and writes them only when back is
  // pressed.
  subHeaderConfig.value = SubHeaderConfig(
    title = "Developer",
    onBack = {
      currentDestination.value = AppDestinations.SETTINGS
      currentSubId.value = null
    },
  )
}
