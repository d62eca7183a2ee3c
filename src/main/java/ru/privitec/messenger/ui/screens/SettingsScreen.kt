package ru.privitec.messenger.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.ui.theme.PrivitecColorTheme
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/** Карточка группы настроек. */
@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.05f),
        border = BorderStroke(1.dp, neonYellow.copy(alpha = 0.12f))
    ) { Column(content = content) }
}

@Composable
internal fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(start = 56.dp), color = Color.White.copy(alpha = 0.06f))
}

/** Строка-переключатель: нажатие на любую часть строки меняет значение. */
@Composable
internal fun SettingsSwitchRow(title: String, subtitle: String, icon: ImageVector, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsRowText(title, subtitle, icon, neonYellow)
        Switch(checked, null, colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = neonYellow))
    }
}

@Composable
internal fun SettingsActionRow(title: String, subtitle: String, icon: ImageVector, iconTint: Color = neonYellow, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { SettingsRowText(title, subtitle, icon, iconTint) }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.SettingsRowText(title: String, subtitle: String, icon: ImageVector, iconTint: Color) {
    Icon(icon, null, tint = iconTint, modifier = Modifier.size(24.dp))
    Spacer(Modifier.width(16.dp))
    Column(Modifier.weight(1f)) {
        Text(title, color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(subtitle, color = textGray, fontSize = 12.sp)
    }
}

/** Образец палитры; выбор сохраняет PaletteThemeSelection. */
@Composable
internal fun ThemeSwatch(themes: List<PrivitecColorTheme>, index: Int, prefs: SharedPreferences, selectedTheme: MutableIntState) {
    val theme = themes[index]
    val selected = selectedTheme.intValue == index
    Column(
        Modifier.clickable(onClick = remember(index, prefs) { PaletteThemeSelection(index, prefs, selectedTheme) }).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(44.dp).background(theme.background, CircleShape)
                .border(2.dp, if (selected) theme.accent else Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) { Box(Modifier.size(18.dp).background(theme.accent, CircleShape)) }
        Text(theme.name, color = if (selected) theme.accent else textGray, fontSize = 10.sp)
    }
}

/** Перезагружает список сеансов аккаунта (диалог сессий). */
internal fun refresh(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    client: SecureAuthClient,
    userId: String,
    devices: MutableState<JSONArray?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    actionBusy.value = true
    scope.launch {
        try {
            devices.value = client.call("sessions", null, userId).getJSONArray("items")
            error.value = null
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            loading.value = false
            actionBusy.value = false
        }
    }
}

/**
 * Сеансы аккаунта в диалоге, когда отдельного экрана устройств нет. Завершение чужого сеанса
 * подтверждается кодом из письма.
 */
@Composable
internal fun SessionsDialog(userId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val api = remember { SecureAuthClient(context) }
    val scope = rememberCoroutineScope()
    val devices = remember { mutableStateOf<JSONArray?>(null) }
    val loading = remember { mutableStateOf(true) }
    val actionBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val revokeFlowId = remember { mutableStateOf<String?>(null) }
    val infoMessage = remember { mutableStateOf<String?>(null) }
    val confirmationDevice = remember { mutableStateOf<JSONObject?>(null) }
    val emailCode = remember { mutableStateOf("") }
    LaunchedEffect(userId) { refresh(scope, actionBusy, api, userId, devices, error, loading) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = neonYellow) } },
        title = { Text("Активные сеансы", color = textWhite, fontWeight = FontWeight.Bold) },
        containerColor = Color(0xFF181818),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = neonYellow)
                error.value?.let { Text(it, color = Color(0xFFFF8E9D), fontSize = 12.sp) }
                infoMessage.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = textGray, fontSize = 12.sp) }
                confirmationDevice.value?.let { dev ->
                    Text("Введите код из письма, чтобы завершить сеанс «${dev.optString("device")}»", color = textWhite, fontSize = 13.sp)
                    OutlinedTextField(emailCode.value, { emailCode.value = it }, singleLine = true, label = { Text("Код") })
                    Button(
                        onClick = {
                            actionBusy.value = true
                            error.value = null
                            scope.launch { revokeEmailVerify(api, userId, revokeFlowId, emailCode, confirmationDevice, infoMessage, scope, actionBusy, devices, error, loading) }
                        },
                        enabled = !actionBusy.value && emailCode.value.isNotBlank()
                    ) { Text("Подтвердить") }
                }
                devices.value?.let { items ->
                    LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(items.length()) { index ->
                            SessionItemContent(index, items, scope, api, userId, actionBusy, error, revokeFlowId, infoMessage, confirmationDevice)
                        }
                    }
                }
            }
        }
    )
}
