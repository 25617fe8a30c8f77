/*
 * Shows a PIN entry screen that collects a six-digit PIN, sends it for validation once the sixth
 * digit arrives, and passes the resulting UserSession to the caller. PinInput owns the shared
 * state (pin, loading flag, error text). It hands callbacks to NumericKeyboard for on-screen taps
 * and to PinInputView for hardware keys. Both paths end in submitPin, which launches the network
 * call in the screen's coroutine scope. On failure, submitPin clears the PIN and shows an error.
 * The layout switches between a side-by-side row in landscape and a single scrolling column
 * otherwise.
 */
package store.transferit.transferitapp.ui.pages

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.transferitapp.ui.AppIcons

@Composable
fun PinInput(
    userId: Int,
    userName: String,
    onPinSuccess: (UserSession) -> Unit,
    onBack: () -> Unit
) {
    // Holds between zero and six digits. Both input paths write it, and submitPin resets it to
    // empty after a rejected or failed attempt.
    val pin = remember { mutableStateOf("") }
    // Stays true while a validation request is in flight. Every input path checks it, so digits
    // and backspace are ignored, Back is disabled and the field is dimmed until the request ends.
    val isLoading = remember { mutableStateOf(false) }
    // A null value means no error is shown. Any accepted digit or backspace clears it again.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // This scope is bound to this composition, so the request launched by submitPin is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The same requester is attached to PinInputView, used by the initial LaunchedEffect, and used
    // by submitPin to refocus the field after a failed attempt.
    val focusRequester = remember { FocusRequester() }
    // One scroll state serves both layouts, since only one of them is composed at a time.
    val scrollState = rememberScrollState()
    val hapticFeedback = LocalHapticFeedback.current
    // Focus the hidden field shortly after showing so hardware number keys are captured
    LaunchedEffect(Unit) {
        delay(300)
        focusRequester.requestFocus()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // These flags are derived from the incoming constraints. For example, a 411×560 dp
        // portrait window gives isLandscape false, isTablet false and isShortScreen true, so it
        // gets the top-aligned, tighter-spaced column.
        val isLandscape = maxWidth > maxHeight
        val isTablet = maxWidth >= 600.dp
        val isShortScreen = maxHeight < 600.dp

        // Handles the on-screen keypad. A digit is appended only when fewer than six are present
        // and no request is running. pin and isLoading are MutableState read when the lambda runs,
        // so they need not be remember keys. Example: pin "12345" plus "6" becomes "123456", which
        // triggers submission.
        val onNumberClickAction = remember(hapticFeedback, scope, userId, onPinSuccess, userName) {
            { value: String ->
                if (pin.value.length < 6 && !isLoading.value) {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    pin.value += value
                    errorMessage.value = null

                    if (pin.value.length == 6) {
                        // pin.value here is already the appended six-digit string.
                        submitPin(scope, isLoading, userId, onPinSuccess, userName, focusRequester, errorMessage, pin, pin.value)
                    }
                }
            }
        }

        // Removes the last digit. Nothing is submitted here because the length can only shrink.
        val onBackspaceClickAction = remember(hapticFeedback) {
            {
                if (pin.value.isNotEmpty() && !isLoading.value) {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    pin.value = pin.value.dropLast(1)
                    errorMessage.value = null
                }
            }
        }

        // Receives values from PinInputView's hardware-key handling, both appends and single-digit
        // removals. Values longer than six are rejected. Unlike the keypad path, it plays no
        // haptic feedback.
        val onPinChangeAction = remember(scope, userId, onPinSuccess, userName) {
            { newValue: String ->
                if (newValue.length <= 6 && !isLoading.value) {
                    pin.value = newValue
                    errorMessage.value = null

                    if (newValue.length == 6) {
                        submitPin(scope, isLoading, userId, onPinSuccess, userName, focusRequester, errorMessage, pin, newValue)
                    }
                }
            }
        }

        // In landscape, the heading, field and Back button share one weighted column and the
        // keypad takes the other. The columns are capped at 420 dp and 320 dp respectively.
        if (isLandscape) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .verticalScroll(scrollState),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f).widthIn(max = 420.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Enter PIN", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("Welcome, $userName", fontSize = 15.sp, color = MaterialTheme.colorScheme.secondary)
                    Spacer(modifier = Modifier.height(24.dp))

                    // The spinner is drawn over the dimmed field in the same Box, so the layout
                    // does not shift while loading.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        PinInputView(
                            pin = pin.value,
                            onPinChange = onPinChangeAction,
                            focusRequester = focusRequester,
                            modifier = Modifier.alpha(if (isLoading.value) 0.3f else 1f)
                        )
                        if (isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = MaterialTheme.colorScheme.primary)
                        }
                    }

                    // The `!!` below depends on this null check, which reads the same state in the
                    // same composition pass.
                    if (errorMessage.value != null) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = errorMessage.value!!,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                    TextButton(onClick = onBack, enabled = !isLoading.value) {
                        Text("Back")
                    }
                }

                Spacer(modifier = Modifier.width(32.dp))
                Column(
                    modifier = Modifier.weight(1f).widthIn(max = 320.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    NumericKeyboard(
                        onNumberClick = onNumberClickAction,
                        onBackspaceClick = onBackspaceClickAction,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        } else {
            // In portrait, short screens align content to the top with smaller padding and
            // spacing, so the keypad stays reachable by scrolling. Taller screens centre the
            // content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = if (isShortScreen) 16.dp else 32.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = if (isShortScreen) Arrangement.Top else Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (!isShortScreen && !isTablet) {
                    Spacer(modifier = Modifier.weight(0.5f))
                }
                Column(
                    modifier = Modifier.widthIn(max = 450.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Sizes shrink on short screens, e.g. title 20sp instead of 24sp and a 24dp
                    // gap instead of 40dp before the field.
                    Text("Enter PIN", fontSize = if (isShortScreen) 20.sp else 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                    Spacer(modifier = Modifier.height(if (isShortScreen) 4.dp else 8.dp))
                    Text("Welcome, $userName", fontSize = if (isShortScreen) 14.sp else 16.sp, color = MaterialTheme.colorScheme.secondary)
                    Spacer(modifier = Modifier.height(if (isShortScreen) 24.dp else 40.dp))

                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        PinInputView(
                            pin = pin.value,
                            onPinChange = onPinChangeAction,
                            focusRequester = focusRequester,
                            modifier = Modifier.alpha(if (isLoading.value) 0.3f else 1f)
                        )
                        if (isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = MaterialTheme.colorScheme.primary)
                        }
                    }

                    if (errorMessage.value != null) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = errorMessage.value!!,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }

                    // The gap above the keypad is halved on short screens (24dp versus 48dp).
                    Spacer(modifier = Modifier.height(if (isShortScreen) 24.dp else 48.dp))

                    NumericKeyboard(
                        onNumberClick = onNumberClickAction,
                        onBackspaceClick = onBackspaceClickAction,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                    TextButton(onClick = onBack, enabled = !isLoading.value) {
                        Text("Back")
                    }
                }
                if (!isShortScreen && !isTablet) {
                    Spacer(modifier = Modifier.weight(0.3f))
                }
            }
        }
    }
}

/**
 * Runs one validation attempt. On success it hands a session to onPinSuccess and leaves the
 * entered PIN in place. On rejection or error it shows a message, clears the PIN and refocuses the
 * field. The loading flag is always reset when the coroutine finishes.
 */
private fun submitPin(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    userId: Int,
    onPinSuccess: (UserSession) -> Unit,
    userName: String,
    focusRequester: FocusRequester,
    errorMessage: MutableState<String?>,
    pin: MutableState<String>,
    enteredPin: String
) {
    // Guards again inside the helper, so a second call from either input path during an active
    // request does nothing.
    if (enteredPin.length == 6 && !isLoading.value) {
        // Set before launching, so input arriving before the coroutine starts is already refused.
        isLoading.value = true
        scope.launch {
            try {
                // This suspends until the server replies. The reply's success, data and message
                // fields decide which branch runs.
                val response = RetrofitClient.instance.validatePin(userId, enteredPin)
                if (response.success) {
                    // Fall back to a minimal session when the server returns no user data
                    onPinSuccess(response.data ?: UserSession(userId, 0, userName, userName, true, false, false, 0, 0))
                } else {
                    // The server's message is preferred, and a fixed text is used when it is null.
                    errorMessage.value = response.message ?: "Invalid PIN"
                    // Emptying the PIN lets the user start again from the first box. requestFocus
                    // lets hardware number keys reach the field again.
                    pin.value = ""
                    focusRequester.requestFocus()
                }
            } catch (e: CancellationException) {
                // The screen left composition; there is no field to show an error on.
                throw e
            } catch (e: Exception) {
                // Any other exception, such as a network or parsing failure, is logged under the
                // tag "PIN" and reported with a generic message.
                Log.e("PIN", "Error validating PIN", e)
                errorMessage.value = "Network error. Try again."
                pin.value = ""
                focusRequester.requestFocus()
            } finally {
                // Runs after success, rejection, exception and cancellation alike, so isLoading
                // never stays true once the coroutine ends.
                isLoading.value = false
            }
        }
    }
}

/**
 * Draws a 4×3 keypad. Each digit key forwards its label to onNumberClick, and the "backspace" key
 * calls onBackspaceClick instead. The empty slot keeps 0 centred beneath 8.
 */
@Composable
fun NumericKeyboard(
    onNumberClick: (String) -> Unit,
    onBackspaceClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("", "0", "backspace") // "" acts as invisible placeholder for empty
    )

    Column(
        modifier = modifier.widthIn(max = 300.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (row in keys) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (key in row) {
                    // Only the empty placeholder is non-clickable and transparent. Every other
                    // key, backspace included, gets the tinted background.
                    val isClickable = key.isNotEmpty()
                    val bgColor = if (key.isEmpty()) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)

                    // Keyed on the label and both callbacks, so the click lambda is rebuilt when a
                    // parent passes new callbacks.
                    val onKeyClick = remember(key, onNumberClick, onBackspaceClick) {
                        {
                            if (key == "backspace") {
                                onBackspaceClick()
                            } else {
                                onNumberClick(key)
                            }
                        }
                    }

                    // weight(1f) splits each row into three equal keys, and aspectRatio(1.5f)
                    // makes each key's height two thirds of its width. At the 300 dp cap, (300 −
                    // 2×8) / 3 ≈ 94.7 dp wide gives about 63 dp tall.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1.5f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(bgColor)
                            .clickable(enabled = isClickable, onClick = onKeyClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // The placeholder falls into the Text branch and renders an empty string.
                        if (key == "backspace") {
                            Icon(
                                imageVector = AppIcons.backspace,
                                contentDescription = "Backspace",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        } else {
                            Text(
                                text = key,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the PIN as six masked boxes on top of a read-only BasicTextField. Because the field is
 * read-only, soft-keyboard typing does not change the value. Hardware digit and Backspace keys are
 * translated in onKeyEvent into calls to onPinChange. The decorationBox ignores the inner text
 * field and draws the boxes from pin.
 */
@Composable
fun PinInputView(
    pin: String,
    onPinChange: (String) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    BasicTextField(
        value = pin,
        onValueChange = onPinChange,
        modifier = modifier
            .focusRequester(focusRequester)
            .onKeyEvent {
                // Digits and Backspace act on key-up only, while the matching key-down is consumed
                // in the else branch. Each physical press therefore changes the PIN once.
                if (it.type == KeyEventType.KeyUp) {
                    val keyText = when (it.key) {
                        Key.Zero, Key.NumPad0 -> "0"
                        Key.One, Key.NumPad1 -> "1"
                        Key.Two, Key.NumPad2 -> "2"
                        Key.Three, Key.NumPad3 -> "3"
                        Key.Four, Key.NumPad4 -> "4"
                        Key.Five, Key.NumPad5 -> "5"
                        Key.Six, Key.NumPad6 -> "6"
                        Key.Seven, Key.NumPad7 -> "7"
                        Key.Eight, Key.NumPad8 -> "8"
                        Key.Nine, Key.NumPad9 -> "9"
                        else -> null
                    }
                    if (keyText != null) {
                        // At six digits further presses are still consumed but ignored. Reaching
                        // six through onPinChange is what triggers submission in PinInput.
                        if (pin.length < 6) {
                            onPinChange(pin + keyText)
                        }
                        true
                    } else if (it.key == Key.Backspace) {
                        // Backspace on an empty PIN is consumed without calling onPinChange.
                        if (pin.isNotEmpty()) onPinChange(pin.dropLast(1))
                        true
                    } else {
                        // Any other key is left unconsumed, so it reaches other handlers.
                        false
                    }
                } else {
                    // Consume key-down of handled keys so they don't reach other handlers
                    it.key == Key.Backspace || it.key in setOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine, Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9)
                }
            },
        readOnly = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = { _ ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // There are always six boxes, and the box at index pin.length is highlighted with
                // a 2 dp primary border. Example: for pin "123", boxes 0–2 show dots and box 3 is
                // highlighted. With six digits no index equals 6, so no box is highlighted.
                for (index in 0 until 6) {
                    val char = if (index < pin.length) pin[index].toString() else ""
                    val isCurrent = index == pin.length

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(
                                width = if (isCurrent) 2.dp else 1.dp,
                                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                shape = RoundedCornerShape(12.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Filled boxes show a dot and never the digit itself.
                        Text(
                            text = if (char.isNotEmpty()) "●" else "",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    )
}
