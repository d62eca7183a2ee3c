/*
 * Shows the sessions signed in to a user's account and lets the user end one of them. On entry and
 * on each tap of the refresh button, refresh asks SecureAuthClient for "sessions" and stores the
 * returned "items" array in devices, which drives the card list. A card's terminate button only
 * stores that device in confirmDeleteDevice, which opens a confirmation dialog; confirming sends
 * "session.terminate" with the device id and, on success, closes the dialog and reloads the list.
 * All of this shares two pieces of state: isActionLoading disables the refresh, terminate and
 * confirm buttons while a request runs, and messageError feeds both the screen banner and the
 * dialog.
 */
package ru.privitec.messenger.ui.screens

import android.widget.Toast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(
    userId: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember keeps one client for as long as this composable stays in the composition, instead
    // of building a new one on every recomposition.
    val apiClient = remember { SecureAuthClient(context) }
    val scope = rememberCoroutineScope()

    // Stays null until the first successful load, and only a successful response assigns it, so a
    // failed reload keeps the last list on screen.
    var devices by remember { mutableStateOf<JSONArray?>(null) }
    // Starts true and is only ever set to false, so the progress bar shows just during the first
    // load; later reloads signal progress through the "..." label on the refresh button.
    var isLoading by remember { mutableStateOf(true) }
    var isActionLoading by remember { mutableStateOf(false) }
    var messageError by remember { mutableStateOf<String?>(null) }

    // Локальный стейт для диалогового окна подтверждения удаления
    var confirmDeleteDevice by remember { mutableStateOf<JSONObject?>(null) }

    // Returns at once after launching the request on the remembered scope, so callers cannot rely
    // on the list being updated when it returns.
    fun refresh() {
        isActionLoading = true
        scope.launch {
            try {
                val response = apiClient.call("sessions", userId = userId)
                // A missing "items" key throws JSONException, which lands in the catch and shows
                // as messageError.
                devices = response.getJSONArray("items")
                // Clears an error left over from an earlier failed load or terminate attempt once
                // a load succeeds.
                messageError = null
            } catch (e: Exception) {
                messageError = e.message ?: e.toString()
            } finally {
                // Resetting both flags in finally covers success and failure alike; without it, a
                // failed request would leave every action button disabled.
                isLoading = false
                isActionLoading = false
            }
        }
    }

    // Keyed on userId, so the list loads on first composition and again whenever userId changes;
    // the request itself runs in the remembered scope, not in this effect's scope.
    LaunchedEffect(userId) {
        refresh()
    }

    Scaffold(
        modifier = modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(TITLE_DEVICES, color = neonYellow, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    TextButton(onClick = onBackClick) {
                        Text(
                            text = "<",
                            color = neonYellow,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                },
                actions = {
                    OutlinedButton(
                        onClick = { refresh() },
                        enabled = !isActionLoading,
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, borderLine),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = surfaceInput, contentColor = textWhite)
                    ) {
                        // The label switches to "..." while any request runs, including a
                        // terminate request started from the dialog.
                        Text(if (isActionLoading) "..." else "Обновить", fontWeight = FontWeight.Bold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F1015))
            )
        },
        containerColor = Color(0xFF0F1015)
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (isLoading) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = neonYellow
                    )
                }
                // The banner reads the same messageError as the dialog, so a failed terminate also
                // shows here, behind the dialog.
                messageError?.let {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0x33FF4444),
                        border = BorderStroke(1.dp, Color(0x66FF4444))
                    ) {
                        Text(
                            it,
                            modifier = Modifier.padding(12.dp),
                            color = errorRed,
                            fontSize = 13.sp
                        )
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0x18FFE600),
                    border = BorderStroke(1.dp, neonYellow.copy(alpha = 0.35f))
                ) {
                    Text(
                        DESCRIPTION_DEVICES_SCREEN,
                        modifier = Modifier.padding(12.dp),
                        color = textWhite,
                        fontSize = 12.sp
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "СПИСОК УСТРОЙСТВ",
                    color = neonYellow,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
                )

                val itemsList = devices
                // The empty-state text waits for the first load to finish and then covers both an
                // empty array and a first load that failed and left devices null, in which case
                // the error banner shows above it.
                if (itemsList == null || itemsList.length() == 0) {
                    if (!isLoading) {
                        Box(modifier = Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                            Text("Активных устройств не найдено", color = textGray, fontSize = 14.sp)
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Items are read by position from the JSONArray, so each card reflects the
                        // array as it was at the last successful load.
                        items(itemsList.length()) { index ->
                            val device = itemsList.getJSONObject(index)
                            // optString returns "" whenever the key is absent, so a missing field
                            // shows empty.
                            val operatingSystem = device.optString("os")
                            val currentBrowser = device.optString("browser")
                            val userAgent = device.optString("ua")
                            val lastSeen = device.optString("time_iso", "")

                            // The timestamp is tidied by swapping "T" for a space and cutting at
                            // the first dot, so the shape yyyy-MM-ddTHH:mm:ss.SSSZ becomes
                            // yyyy-MM-dd HH:mm:ss; a value with no dot keeps its tail, and an
                            // empty value stays empty.
                            val prettyDate = runCatching {
                                lastSeen.replace("T", " ").substringBefore(".")
                            }.getOrDefault(lastSeen)

                            // optBoolean gives false when "current" is absent, so such a device is
                            // labelled as an active device rather than the current one.
                            val isCurrent = device.optBoolean("current")
                            val statusText = if (isCurrent) "Текущее устройство" else "Активное устройство"

                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = surfaceCard,
                                border = BorderStroke(1.dp, borderLine)
                            ) {
                                Column(modifier = Modifier.padding(14.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(text = "•", color = neonYellow, fontSize = 20.sp, modifier = Modifier.padding(end = 8.dp))
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(operatingSystem, color = textWhite, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                                            Text("$currentBrowser, $operatingSystem", color = textWhite, fontSize = 12.sp)
                                            Text("Add plugins...", color = neonYellow, fontSize = 11.sp)
                                            Spacer(modifier = Modifier.height(4.dp))
                                            Text(statusText, color = neonYellow, fontSize = 11.sp)
                                            Text(prettyDate, color = textGray, fontSize = 10.sp)
                                        }
                                        Text(text = ".", color = textGray, modifier = Modifier.padding(end = 4.dp))
                                        // Only records which device was tapped; nothing goes to
                                        // the server until the dialog is confirmed.
                                        Button(
                                            onClick = { confirmDeleteDevice = device },
                                            enabled = !isActionLoading,
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF56D55)),
                                            shape = RoundedCornerShape(10.dp),
                                            modifier = Modifier.padding(start = 6.dp)
                                        ) {
                                            Text(BTN_TERMINATE_SESSION, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                    // The raw user-agent string sits in its own block under the
                                    // summary, shown as is and empty when "ua" is missing.
                                    Surface(
                                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(8.dp)),
                                        color = Color(0xFF070D12)
                                    ) {
                                        Text(
                                            text = "User-Agent:\n$userAgent",
                                            modifier = Modifier.padding(10.dp),
                                            color = textGray,
                                            fontSize = 10.sp,
                                            lineHeight = 14.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Блок окна подтверждения удаления сессии
    confirmDeleteDevice?.let { device ->
        val deviceName = device.optString("device", "Неизвестное устройство")
        // optString yields an empty string when "id" is absent, and that empty string is what gets
        // sent as session_id.
        val id = device.optString("id")

        // Shown whenever confirmDeleteDevice is non-null. Dismissing it also clears messageError,
        // so reopening it starts without the old error, and the screen banner is cleared along
        // with it.
        AlertDialog(
            onDismissRequest = {
                confirmDeleteDevice = null
                messageError = null
            },
            containerColor = Color(0xF216171D),
            title = {
                Text(
                    BTN_TERMINATE_SESSION,
                    color = textWhite,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Вы уверены, что хотите завершить сеанс на устройстве:",
                        color = textWhite,
                        fontSize = 14.sp
                    )
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = surfaceInput,
                        border = BorderStroke(1.dp, borderLine)
                    ) {
                        Text(
                            text = deviceName,
                            modifier = Modifier.padding(12.dp),
                            color = neonYellow,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        "Пользователю на этом устройстве потребуется заново войти в аккаунт.",
                        color = textGray,
                        fontSize = 12.sp
                    )
                    messageError?.let {
                        Text(
                            it,
                            color = Color(0xFFFF8E9D),
                            fontSize = 12.sp
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        isActionLoading = true
                        messageError = null

                        scope.launch {
                            try {
                                // The request carries only the selected session's id; userId is
                                // passed the same way as for the list load.
                                val response = apiClient.call("session.terminate", userId = userId, body = JSONObject().apply {
                                    put("session_id", id)
                                })
                                // optBoolean treats a missing "success" key as false, so such a
                                // response takes the error branch.
                                if (response.optBoolean("success")) {
                                    confirmDeleteDevice = null
                                    // isActionLoading is not reset in this branch because refresh
                                    // sets it again and clears it in its own finally. The toast
                                    // appears right away, before the reload finishes, since
                                    // refresh only launches its request.
                                    refresh()
                                    Toast.makeText(context, INFO_DELETE_SESSION_SUCCESS, Toast.LENGTH_SHORT).show()
                                } else {
                                    // The dialog stays open, so this message appears inside it;
                                    // the server's "message" is used when present, otherwise the
                                    // fallback text.
                                    messageError = response.optString("message", ERR_TERMINATE_SESSION)
                                    isActionLoading = false
                                }
                            } catch (e: Exception) {
                                // A thrown error is handled like a refused request: the dialog
                                // stays open showing the message and the buttons are enabled
                                // again.
                                messageError = e.message ?: e.toString()
                                isActionLoading = false
                            }
                        }
                    },
                    enabled = !isActionLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = errorRed),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(
                        BTN_TERMINATE_SESSION,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    confirmDeleteDevice = null
                    messageError = null
                }) {
                    Text("Отмена", color = textGray)
                }
            },
            shape = RoundedCornerShape(24.dp)
        )
    }
}

/**
 * User-facing texts used by the top bar, the notice card, the session cards, the dialog and the
 * toast.
 */
private const val TITLE_DEVICES = "Устройства"
private const val DESCRIPTION_DEVICES_SCREEN = "Здесь перечислены все устройства, на которых выполнен вход в ваш аккаунт. Если вы не узнаёте устройство, завершите его сеанс."
private const val BTN_TERMINATE_SESSION = "Завершить сеанс"
private const val INFO_DELETE_SESSION_SUCCESS = "Сеанс завершён"
private const val ERR_TERMINATE_SESSION = "Не удалось завершить сеанс"

/**
 * Colours shared by the refresh button, the session cards and the dialog; errorRed tints both the
 * banner text and the confirm button.
 */
private val borderLine = Color(0xFF333344)
private val surfaceInput = Color(0xFF1E1F28)
private val surfaceCard = Color(0xFF16171D)
private val errorRed = Color(0xFFFF4455)
