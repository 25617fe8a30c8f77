/*
 * Closes the left drawer when a horizontal drag ends after a net leftward travel of more than 100
 * pixels.
 */
package store.transferit.transferitapp.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles left drawer drag gestures.
 */
class LeftDrawerDragHandler(
  private val totalDrag: MutableFloatState,
  private val isLeftDrawerOpen: MutableState<Boolean>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Each drag resets totalDrag to zero at its start and adds every horizontal delta to it.
    // Dragging 60 left then 50 left sums to -110 and closes the drawer, while 120 left then 30
    // right sums to -90 and leaves it open. A drag never opens the drawer.
    detectHorizontalDragGestures(
      onDragStart = { totalDrag.floatValue = 0f },
      onDragEnd = {
        if (totalDrag.floatValue < -100f) isLeftDrawerOpen.value = false
      },
      onHorizontalDrag = { _, dragAmount -> totalDrag.floatValue += dragAmount },
    )
  }
}
