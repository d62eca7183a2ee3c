/*
 * Draws one lazy-list row for the profile frame setting: a title, a subtitle built from the
 * premium status, and a switch. The switch is on only when premium is active and the frame is
 * "diamond". Toggling it without premium calls setNotice and sends nothing to the server. With
 * premium, toggling launches updateFrame in the given scope with "diamond" or "none". The status
 * is read from the shared State on each access, so both the drawing and the click handler use its
 * latest value.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.data.premium.PremiumStatus
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

class PremiumItemContent(
    private val statusState: State<PremiumStatus>,
    private val scope: CoroutineScope,
    private val api: PremiumClient,
    private val uid: String,
    private val viewModel: MessengerViewModel,
    private val notice: MutableState<String?>,
    private val requiresLogin: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    // Read on every access so the switch and its handler see the current status
    private val status: PremiumStatus
        get() = statusState.value

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            Text(text = "Рамка профиля", color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(
              text = if (status.active) {
                // The frame "none" shows "Без рамки"; any other value, such as "diamond", is shown
                // after "Выбрана:".
                if (status.frame == "none") "Без рамки" else "Выбрана: ${status.frame}"
              } else {
                "21 вариант доступен с Premium"
              },
              color = Color(0xFF9BA8BC),
              fontSize = 12.sp,
            )
          }
          // Any active frame other than "diamond" shows the switch as off, and turning it on
          // replaces that frame with "diamond".
          Switch(
            checked = status.active && status.frame == "diamond",
            onCheckedChange = { enabled ->
              if (!status.active) {
                setNotice(notice, "Подключите Premium, чтобы выбрать рамку профиля")
              } else {
                // The switch is bound to status, so it stays where it is until statusState
                // changes.
                scope.launch {
                  updateFrame(api, uid, if (enabled) "diamond" else "none", viewModel, requiresLogin, error)
                }
              }
            },
            colors = SwitchDefaults.colors(checkedThumbColor = DiamondBlue),
          )
        }
    }
}
