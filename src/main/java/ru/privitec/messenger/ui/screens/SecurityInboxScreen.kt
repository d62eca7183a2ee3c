package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.oledBlack
import ru.privitec.messenger.ui.theme.textDarkGray
import ru.privitec.messenger.ui.theme.textWhite

@Composable
fun SecurityInboxScreen(userId: String, onBack: () -> Unit, onLogin: () -> Unit) {
    val context = LocalContext.current
    val api = remember { SecureAuthClient(context) }
    var messages by remember(userId) { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val devicesState = remember { mutableStateOf<JSONArray?>(null) }
    var devices by devicesState
    val managingState = remember { mutableStateOf(false) }
    var managing by managingState
    var loading by remember { mutableStateOf(true) }

    // Poll the security inbox every 10 seconds
    LaunchedEffect(userId) {
        while (true) {
            try {
                // getString throws if "id" or "text" is missing, so one bad item fails the whole
                // poll. The previous list then stays on screen.
                val array = api.inbox(userId)
                messages = List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    // createdAt is optional; when absent it becomes an empty string and the
                    // timestamp line renders blank.
                    Triple(item.getString("id"), item.getString("text"), item.optString("createdAt"))
                }
                // A successful poll clears any earlier error, which also hides the login row.
                error = null
            } catch (e: Exception) {
                // An exception with a null message leaves error null, so no error row appears for
                // it.
                error = e.message
            } finally {
                // Runs after the first attempt whether it succeeded or not. Nothing sets loading
                // back to true, so the progress bar only covers the initial load.
                loading = false
            }
            // The wait starts after the request finishes, so polls are 10 seconds plus request
            // time apart.
            delay(10_000)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(oledBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF141414))
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = neonYellow)
            }
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(neonYellow.copy(alpha = 0.15f))
                    .border(1.2.dp, neonYellow, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Security, null, tint = neonYellow, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Пароли и коды", color = textWhite, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text("Служба безопасности PRIVITEC", color = neonYellow, fontSize = 11.sp)
            }
            // Disabled while a device fetch is in flight, so repeated taps cannot start parallel
            // requests. loadSessions re-enables it on both success and failure.
            IconButton(
                enabled = !managing,
                onClick = {
                    managing = true
                    // A non-null result opens the device dialog below.
                    scope.launch { loadSessions(api, userId, devicesState, errorState, managingState) }
                }
            ) {
                Icon(Icons.Default.DevicesOther, null, tint = neonYellow)
            }
        }

        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = neonYellow)

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF1C1A0D),
            border = BorderStroke(0.8.dp, neonYellow.copy(alpha = 0.35f))
        ) {}

        error?.let {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(it, color = Color(0xFFFFABAA), fontSize = 12.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onLogin) { Text("Вход") }
            }
        }

        // The empty hint shows only after the first load finishes with no error, so it does not
        // flash before data arrives.
        if (!loading && messages.isEmpty() && error == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Здесь появятся уведомления о входе в аккаунт.", color = textDarkGray, fontSize = 13.sp)
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Ids must be unique within one response, because LazyColumn rejects duplicate keys.
            items(messages, key = { it.first }) { message ->
                val alert = message.second
                // Alerts are classified by substrings of their text, so a server-side wording
                // change alters the icon and colour.
                val isCode = alert.contains("Код подтверждения") || alert.contains("Код для уведомлений")
                // Order matters: an alert containing both "Новый вход" and a code phrase gets the
                // yellow border, although its icon is still the lock.
                val borderColor = when {
                    alert.contains("Новый вход") -> neonYellow
                    isCode -> Color(0xFF69F0FF)
                    alert.contains("Предупреждение") -> Color(0xFFFFB74D)
                    else -> textDarkGray
                }
                RevolutionaryGlassCard(cornerRadius = 18.dp, modifier = Modifier.border(0.8.dp, borderColor.copy(alpha = 0.65f), RoundedCornerShape(18.dp))) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                if (isCode) Icons.Default.Lock else Icons.Default.Security,
                                null,
                                tint = borderColor,
                                modifier = Modifier.size(24.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                message.second,
                                color = textWhite,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                fontWeight = if (isCode) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // Keeps date and minutes of an ISO-style value, turning
                        // "YYYY-MM-DDTHH:MM:SS…" into "YYYY-MM-DD HH:MM".
                        Text(message.third.take(16).replace("T", " "), color = textDarkGray, fontSize = 10.sp)
                    }
                }
            }
        }
    }

    // The dialog is open exactly while devices is non-null. Dismissing it or pressing close sets
    // it back to null.
    devices?.let { deviceList ->
        AlertDialog(
            onDismissRequest = { devices = null },
            confirmButton = { TextButton(onClick = { devices = null }) { Text("Закрыть") } },
            title = { Text("Надёжные устройства") },
            containerColor = Color(0xFF181818),
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(deviceList.length()) { index ->
                        val device = deviceList.getJSONObject(index)
                        RevolutionaryGlassCard(cornerRadius = 14.dp) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(device.optString("platform", "device"), color = textWhite, fontWeight = FontWeight.Bold)
                                    Text(device.optString("ip"), color = textDarkGray, fontSize = 10.sp)
                                }
                                TextButton(onClick = {
                                    // Revoke and re-fetch run in sequence. If the revoke throws,
                                    // the re-fetch is skipped and the list is left as it was. The
                                    // dialog stays open with the fresh list, even if it is empty.
                                    scope.launch { revokeSession(api, device, userId, devicesState, errorState, managingState) }
                                }) { Text("Отозвать", color = Color(0xFFFFABAA)) }
                            }
                        }
                    }
                }
            }
        )
    }
}

/** Полупрозрачная «стеклянная» карточка со скруглением cornerRadius. */
@Composable
private fun RevolutionaryGlassCard(cornerRadius: Dp, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius),
        color = Color.White.copy(alpha = 0.06f),
        content = content
    )
}
