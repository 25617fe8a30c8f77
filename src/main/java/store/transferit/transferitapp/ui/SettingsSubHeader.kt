/*
 * Puts the Settings subheader into shared UI state; back restores the destination and sub-item id
 * that were stored before Settings opened.
 */
package store.transferit.transferitapp.ui

import androidx.compose.runtime.MutableState
import store.transferit.transferitapp.AppDestinations

// Set Settings subheader; back returns to the previous destination
fun setSettingsSubHeader(
  previousDestination: MutableState<AppDestinations>,
  currentDestination: MutableState<AppDestinations>,
  previousSubId: MutableState<Double?>,
  currentSubId: MutableState<Double?>,
  subHeaderConfig: MutableState<SubHeaderConfig?>,
) {
  // previousDestination and previousSubId are read when back is pressed, not when this function
  // runs, so later writes to them change where back leads.
  subHeaderConfig.value = SubHeaderConfig(
    title = "Settings",
    onBack = {
      currentDestination.value = previousDestination.value
      currentSubId.value = previousSubId.value
    },
  )
}
