/*
 * Compose screens for setting and checking a four-digit PIN, built around one shared keypad.
 * PrivitecSetupPinDialog and PrivitecPinLock own the state holders and the tap callbacks.
 * PrivitecSetupPinDialogContent only reads that state to draw the title and dots, and reports each
 * tap back. Setup collects two entries and calls PrivitecSecurityManager.setPin only after they
 * match. The lock screen passes each four-digit entry to checkPin. Any state change happens in a
 * wrapper's callback, and the keypad redraws from the changed holders.
 */
package ru.privitec.messenger.ui.components

import android.app.Activity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.privitec.messenger.data.security.PrivitecSecurityManager
import ru.privitec.messenger.ui.theme.NeonYellow

/**
 * Full-screen PIN setup: the PIN is entered twice and stored with PrivitecSecurityManager only when
 * both entries match. A mismatch starts over from the first entry.
 */
@Composable
internal fun PrivitecSetupPinDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Step 1 is the first entry and 2 the confirmation; the keypad reads it to pick its title and
    // which string fills the dots.
    val step = remember { mutableIntStateOf(1) }
    val pin1 = remember { mutableStateOf("") }
    val pin2 = remember { mutableStateOf("") }
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width, so the black
    // Box below really fills the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            PrivitecSetupPinDialogContent(
                step = step,
                pin1 = pin1,
                pin2 = pin2,
                onDismiss = onDismiss,
                onDigit = { digit ->
                    if (step.intValue == 1) {
                        // Step 1 needs no length guard: the fourth digit switches step to 2, so
                        // pin1 stops at four and later taps go to pin2.
                        pin1.value += digit
                        if (pin1.value.length == 4) step.intValue = 2
                    } else if (pin2.value.length < 4) {
                        // The guard on this branch ignores further taps once pin2 already holds
                        // four digits.
                        pin2.value += digit
                        if (pin2.value.length == 4) {
                            // Thanks to the short-circuit, setPin runs only for equal entries; if
                            // setPin returns false, the mismatch path runs too. Example: pin1
                            // "1234", pin2 "1243" fails the comparison, shows the mismatch toast
                            // and resets.
                            if (pin2.value == pin1.value && PrivitecSecurityManager.setPin(pin1.value)) {
                                Toast.makeText(context, "PIN-код установлен", Toast.LENGTH_SHORT).show()
                                onDismiss()
                            } else {
                                Toast.makeText(context, "PIN-коды не совпадают", Toast.LENGTH_SHORT).show()
                                // Resetting step and clearing both strings makes the next tap
                                // start a fresh first entry with empty dots.
                                step.intValue = 1
                                pin1.value = ""
                                pin2.value = ""
                            }
                        }
                    }
                },
                onDel = { if (step.intValue == 1) pin1.value = pin1.value.dropLast(1) else pin2.value = pin2.value.dropLast(1) }
            )
        }
    }
}

/**
 * The PIN asked for while PrivitecSecurityManager is locked, on the setup's keypad: four digits go to
 * checkPin; a wrong PIN is refused and the entry cleared. Cancel leaves the app.
 */
@Composable
internal fun PrivitecPinLock() {
    // The context is used for toasts and, on cancel, is cast to an Activity to finish it; if it is
    // not an Activity, cancel does nothing.
    val context = LocalContext.current
    // One holder is passed as both pin1 and pin2, so the dots show this entry whichever string the
    // keypad reads.
    val pin = remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Step is a fresh holder that stays at 1, and the title overrides the setup text, so the
        // keypad never shows the confirmation wording here.
        PrivitecSetupPinDialogContent(
            step = remember { mutableIntStateOf(1) },
            pin1 = pin,
            pin2 = pin,
            onDismiss = { (context as? Activity)?.finish() },
            onDigit = { digit ->
                pin.value += digit
                if (pin.value.length == 4 && !PrivitecSecurityManager.checkPin(pin.value)) {
                    // Only a wrong PIN is handled here: the toast shows and the entry clears. When
                    // checkPin accepts, this callback neither clears the entry nor leaves the
                    // screen.
                    Toast.makeText(context, "Неверный PIN-код", Toast.LENGTH_SHORT).show()
                    pin.value = ""
                }
            },
            onDel = { pin.value = pin.value.dropLast(1) },
            title = "Введите PIN-код"
        )
    }
}

/**
 * Stateless keypad: it only reads step and the PIN strings and reports taps. Appending digits,
 * length limits, comparing PINs and advancing step all belong to the callbacks. A title given
 * replaces the setup's own.
 */
@Composable
internal fun PrivitecSetupPinDialogContent(
    step: MutableIntState,
    pin1: MutableState<String>,
    pin2: MutableState<String>,
    onDismiss: () -> Unit,
    onDigit: (String) -> Unit,
    onDel: () -> Unit,
    title: String? = null
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A given title wins; otherwise step 1 asks to set a four-digit PIN and any other step
        // asks to repeat it.
        Text(
            text = title ?: if (step.intValue == 1) "Задайте PIN-код (4 цифры)" else "Повторите PIN-код",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(28.dp))
        // The dots track pin1 in step 1 and pin2 otherwise, matching the string the setup callback
        // is filling.
        val curPin = if (step.intValue == 1) pin1.value else pin2.value
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // There are always four dots, and dot idx is lit when idx is below the entry length.
            // For "12", dots 0 and 1 are lit and 2 and 3 stay grey; a string longer than four
            // still lights only four.
            repeat(4) { idx ->
                val filled = idx < curPin.length
                // Each dot springs to 1.25× when filled and back to 1× when a deletion or reset
                // empties it.
                val dotScale by animateFloatAsState(
                    targetValue = if (filled) 1.25f else 1f,
                    animationSpec = spring(stiffness = 400f),
                    label = "setupDotScale"
                )
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .scale(dotScale)
                        .clip(CircleShape)
                        .background(if (filled) NeonYellow else Color(0xFF262626))
                        .border(1.dp, if (filled) NeonYellow else Color(0xFF444444), CircleShape)
                )
            }
        }
        Spacer(Modifier.height(40.dp))
        // The grid holds digits as strings plus two labels, CANCEL and DEL, which the when below
        // turns into cancel and backspace keys; every other entry is sent to onDigit as is.
        val buttons = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("CANCEL", "0", "DEL")
        )
        buttons.forEach { row ->
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                row.forEach { item ->
                    when (item) {
                        "CANCEL" -> {
                            // Cancel only calls onDismiss, so each caller decides what leaving
                            // means: closing the dialog or finishing the Activity.
                            Box(
                                modifier = Modifier
                                    .size(68.dp)
                                    .clip(CircleShape)
                                    .clickable { onDismiss() },
                                contentAlignment = Alignment.Center
                            ) {
                                Text("Отмена", color = Color.Gray, fontSize = 13.sp)
                            }
                        }

                        "DEL" -> {
                            // Backspace delegates to onDel, which trims the string for the current
                            // step; on an empty string dropLast leaves it empty. The icon has no
                            // content description.
                            Box(
                                modifier = Modifier
                                    .size(68.dp)
                                    .clip(CircleShape)
                                    .clickable { onDel() },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.AutoMirrored.Filled.Backspace, null, tint = Color.LightGray)
                            }
                        }

                        else -> {
                            // Each digit key remembers its own interaction source, and the
                            // clickable below reports presses into it. The pressed state then
                            // drives that key's scale, fill, border and text colour.
                            val interactionSource = remember { MutableInteractionSource() }
                            val isPressed by interactionSource.collectIsPressedAsState()
                            val btnScale by animateFloatAsState(
                                targetValue = if (isPressed) 0.88f else 1f,
                                animationSpec = spring(stiffness = 400f),
                                label = "setupBtnScale"
                            )
                            // indication = null turns off the default ripple, so the spring shrink
                            // to 0.88× and the yellow tint are the only press feedback.
                            Box(
                                modifier = Modifier
                                    .size(68.dp)
                                    .scale(btnScale)
                                    .clip(CircleShape)
                                    .background(if (isPressed) Color(0xFF242200) else Color(0xFF161616))
                                    .border(
                                        1.dp,
                                        if (isPressed) NeonYellow else Color(0xFF2A2A2A),
                                        CircleShape
                                    )
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        onClick = { onDigit(item) }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = item,
                                    color = if (isPressed) NeonYellow else Color.White,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
