/*
 * Lays out the settings tab and wires its dialogs to remembered state. SettingsScreen seeds the
 * switch states once, from SharedPreferences or PrivitecPalette, and hands those MutableState
 * holders to the card items. A card that flips a flag makes the screen draw the matching dialog
 * after the list. The sessions dialog loads the account's sessions through reloadSessions when it
 * opens and shares its state holders with the item and revoke helpers. The update dialog first
 * runs performUpdateCheck and then downloadAndInstallUpdate, and both write their progress and
 * errors into states the dialog reads.
 */
package ru.privitec.messenger.ui.screens

import android.content.SharedPreferences
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.data.security.PrivitecSecurityManager
import ru.privitec.messenger.data.update.AppUpdateInfo
import ru.privitec.messenger.ui.components.PrivitecSetupPinDialog
import ru.privitec.messenger.ui.theme.PrivitecPalette
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel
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
    // The content lambda runs inside a Column, so the rows passed in stack vertically and can use
    // ColumnScope modifiers.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.05f),
        border = BorderStroke(1.dp, neonYellow.copy(alpha = 0.12f))
    ) { Column(content = content) }
}

@Composable
internal fun SettingsDivider() {
    // The 56dp start inset equals the row's 16dp side padding plus the 24dp icon plus the 16dp
    // spacer, so the line begins under the title text rather than under the icon.
    HorizontalDivider(Modifier.padding(start = 56.dp), color = Color.White.copy(alpha = 0.06f))
}

/** Строка-переключатель: нажатие на любую часть строки меняет значение. */
@Composable
internal fun SettingsSwitchRow(title: String, subtitle: String, icon: ImageVector, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole Row carries toggleable with Role.Switch, so a tap anywhere calls onCheckedChange
    // with the negated value and accessibility services see a single switch.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsRowText(title, subtitle, icon, neonYellow)
        // The Switch gets a null onCheckedChange, so it only displays the state. Taps fall through
        // to the row's toggleable, and no second click target competes with it.
        Switch(checked, null, colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = neonYellow))
    }
}

@Composable
internal fun SettingsActionRow(title: String, subtitle: String, icon: ImageVector, iconTint: Color = neonYellow, onClick: () -> Unit) {
    // Unlike the switch row, this row has no trailing control, and a click anywhere on it calls
    // onClick.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { SettingsRowText(title, subtitle, icon, iconTint) }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.SettingsRowText(title: String, subtitle: String, icon: ImageVector, iconTint: Color) {
    // The icon has no description because the title Text beside it names the row.
    Icon(icon, null, tint = iconTint, modifier = Modifier.size(24.dp))
    Spacer(Modifier.width(16.dp))
    // weight(1f) gives the text column all the width left over, which pushes a trailing Switch to
    // the row's end.
    Column(Modifier.weight(1f)) {
        Text(title, color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(subtitle, color = textGray, fontSize = 12.sp)
    }
}

/** Образец палитры; выбор сохраняет PaletteThemeSelection. */
@Composable
internal fun ThemeSwatch(themes: List<PrivitecColorTheme>, index: Int, prefs: SharedPreferences, selectedTheme: MutableIntState) {
    // The index must be valid for themes, otherwise the list lookup throws.
    val theme = themes[index]
    val selected = selectedTheme.intValue == index
    // remember(index, prefs) keeps one PaletteThemeSelection handler across recompositions and
    // builds a new one only when the index or prefs change. selectedTheme is not a key because it
    // is a state holder that is read when the click happens.
    Column(
        Modifier.clickable(onClick = remember(index, prefs) { PaletteThemeSelection(index, prefs, selectedTheme) }).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The outer 44dp circle shows the theme background and its border switches to the accent
        // colour when selected. The inner 18dp dot always shows the accent.
        Box(
            Modifier.size(44.dp).background(theme.background, CircleShape)
                .border(2.dp, if (selected) theme.accent else Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) { Box(Modifier.size(18.dp).background(theme.accent, CircleShape)) }
        Text(theme.name, color = if (selected) theme.accent else textGray, fontSize = 10.sp)
    }
}

/** Перезагружает список сеансов аккаунта (диалог сессий). */
internal fun reloadSessions(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    client: SecureAuthClient,
    userId: String,
    devices: MutableState<JSONArray?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    // actionBusy is set before the launch, so buttons that check it disable at once, even before
    // the request starts.
    actionBusy.value = true
    scope.launch {
        try {
            // The "items" array of the "sessions" response replaces the list. A missing key makes
            // getJSONArray throw, and that lands in the catch like a network failure.
            devices.value = client.call("sessions", null, userId).getJSONArray("items")
            error.value = null
        } catch (e: Exception) {
            // On failure the previous devices list stays on screen and only the error text
            // changes.
            error.value = e.message
        } finally {
            // finally clears both flags whether the call succeeded or threw, so the progress bar
            // and disabled buttons never stick.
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
    // The auth client is created once per dialog composition rather than on every recomposition.
    val api = remember { SecureAuthClient(context) }
    val scope = rememberCoroutineScope()
    // devices stays null until the first load returns, so no list is drawn before then.
    val devices = remember { mutableStateOf<JSONArray?>(null) }
    // loading starts true so that the progress bar shows before the first response. Later reloads
    // leave it as it is.
    val loading = remember { mutableStateOf(true) }
    val actionBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val revokeFlowId = remember { mutableStateOf<String?>(null) }
    val infoMessage = remember { mutableStateOf<String?>(null) }
    // A non-null device switches on the email-code form for revoking that session.
    val confirmationDevice = remember { mutableStateOf<JSONObject?>(null) }
    val emailCode = remember { mutableStateOf("") }
    // The effect runs when the dialog enters composition and again if userId changes.
    // reloadSessions launches into the remembered scope, not the effect's own scope.
    LaunchedEffect(userId) { reloadSessions(scope, actionBusy, api, userId, devices, error, loading) }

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
                // optString yields an empty name when the device object lacks "device".
                confirmationDevice.value?.let { dev ->
                    Text("Введите код из письма, чтобы завершить сеанс «${dev.optString("device")}»", color = textWhite, fontSize = 13.sp)
                    OutlinedTextField(emailCode.value, { emailCode.value = it }, singleLine = true, label = { Text("Код") })
                    // The button is enabled only when nothing is busy and a code was typed.
                    // Setting actionBusy before the launch blocks a second submit while
                    // revokeEmailVerify runs.
                    Button(
                        onClick = {
                            actionBusy.value = true
                            error.value = null
                            scope.launch { revokeEmailVerify(api, userId, revokeFlowId, emailCode, confirmationDevice, infoMessage, scope, actionBusy, devices, error, loading) }
                        },
                        enabled = !actionBusy.value && emailCode.value.isNotBlank()
                    ) { Text("Подтвердить") }
                }
                // The list is capped at 360dp so that a long list scrolls inside the dialog
                // instead of stretching it.
                devices.value?.let { items ->
                    LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each row gets the shared array plus its index and reads its own entry
                        // from it.
                        items(items.length()) { index ->
                            SessionItemContent(index, items, scope, api, userId, actionBusy, error, revokeFlowId, infoMessage, confirmationDevice)
                        }
                    }
                }
            }
        }
    )
}

/**
 * The SETTINGS tab: each card writes its switches to privitec_settings_prefs, the file the readers
 * (AppearancePreferences, the push service, the palette at start) open. The devices screen and the
 * security inbox open in place of the list.
 */
@Composable
fun SettingsScreen(viewModel: MessengerViewModel, onOpenPremium: () -> Unit = {}, onLogin: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preferences file is opened once. The switch states below read it only at first
    // composition.
    val prefs = remember { context.getSharedPreferences("privitec_settings_prefs", Context.MODE_PRIVATE) }
    val user by viewModel.userProfile.collectAsState()
    // rememberSaveable keeps the devices and inbox sub-screens open across configuration changes.
    // The dialog flags below use plain remember and reset.
    var openDevices by rememberSaveable { mutableStateOf(false) }
    var openSecurityInbox by rememberSaveable { mutableStateOf(false) }

    // Defaults when a key is absent: push off, sound on, vibration on, media auto-download on,
    // high-quality audio off and E2EE off.
    val pushServiceEnabled = remember { mutableStateOf(prefs.getBoolean("push_service_enabled", false)) }
    val soundEnabled = remember { mutableStateOf(prefs.getBoolean("sound_enabled", true)) }
    val vibrateEnabled = remember { mutableStateOf(prefs.getBoolean("vibrate_enabled", true)) }
    // The appearance states start from PrivitecPalette's current values, not from prefs.
    val oledPureBlack = remember { mutableStateOf(PrivitecPalette.pureBlack) }
    val selectedTheme = remember { mutableIntStateOf(PrivitecPalette.selectedIndex) }
    val backgroundDarkness = remember { mutableFloatStateOf(PrivitecPalette.backgroundDarkness) }
    val autoDownloadMedia = remember { mutableStateOf(prefs.getBoolean("auto_download_media", true)) }
    val highQualityAudio = remember { mutableStateOf(prefs.getBoolean("high_quality_audio", false)) }
    val showCacheDialog = remember { mutableStateOf(false) }
    val showNetworkDialog = remember { mutableStateOf(false) }
    val e2eeEncryptionEnabled = remember { mutableStateOf(prefs.getBoolean("e2ee_encryption", false)) }
    val isPinSet = PrivitecSecurityManager.isPinSet.collectAsState()
    val isBiometricEnabled = PrivitecSecurityManager.isBiometricEnabled.collectAsState()
    val showSetupPinDialog = remember { mutableStateOf(false) }
    val showSessionsDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    // versionName can be null, so orEmpty turns it into an empty string. The package lookup runs
    // once.
    val currentVersionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val isChecking = remember { mutableStateOf(false) }
    val checkStatusMessage = remember { mutableStateOf("") }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val isDownloading = remember { mutableStateOf(false) }
    val isDownloaded = remember { mutableStateOf(false) }

    val userId = user?.id
    // The sub-screens replace the list only once userId is known. With no profile loaded the list
    // shows even if a flag is set.
    when {
        openDevices && userId != null -> DevicesScreen(userId, onBackClick = { openDevices = false })
        openSecurityInbox && userId != null -> SecurityInboxScreen(userId, onBack = { openSecurityInbox = false }, onLogin = onLogin)
        else -> LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(top = 12.dp, bottom = 120.dp)) {
            // SettingsCardsItem returns a composable function that is applied here to the item
            // scope.
            item { SettingsCardsItem(prefs, context, pushServiceEnabled, soundEnabled, vibrateEnabled)(this) }
            item { SettingsCard { SettingsCardContent(prefs, context, oledPureBlack, selectedTheme, backgroundDarkness)(this) } }
            item { with(MediaCardItem(prefs, autoDownloadMedia, highQualityAudio, showCacheDialog)) { Item() } }
            item { with(NetworkCardItem(prefs, showNetworkDialog, e2eeEncryptionEnabled)) { Item() } }
            item { with(SettingsPinAndDevicesItem(context, { openDevices = true }, isPinSet, showSetupPinDialog, isBiometricEnabled, showSessionsDialog)) { Content() } }
            item { SettingsCard { SettingsActionRow("Пароли и коды", "Уведомления о входе и коды подтверждения", Icons.Default.Security) { openSecurityInbox = true } } }
            item { SettingsCard { Box(Modifier.padding(16.dp)) { ExtraSettings(viewModel, onOpenPremium) } } }
            item {
                // The dialog is shown before the check starts, so its status text and progress bar
                // appear at once. The trailing Unit makes the lambda a () -> Unit instead of
                // returning the launched Job.
                val onCheckForUpdates = {
                    showUpdateDialog.value = true
                    scope.launch { performUpdateCheck(context, currentVersionName, isChecking, checkStatusMessage, downloadError, updateInfo) }
                    Unit
                }
                with(SettingsAboutItem(currentVersionName, onCheckForUpdates, showAboutDialog)) { Content() }
            }
        }
    }

    // The dialogs sit after the when block, so they draw over whichever content is showing. The
    // sessions dialog also needs a known userId.
    if (showSetupPinDialog.value) PrivitecSetupPinDialog(onDismiss = { showSetupPinDialog.value = false })
    if (showSessionsDialog.value && userId != null) SessionsDialog(userId, onDismiss = { showSessionsDialog.value = false })
    // Confirming deletes every entry in cacheDir recursively. A null listFiles result means
    // nothing is deleted, and the toast still shows.
    if (showCacheDialog.value) AlertDialog(
        onDismissRequest = { showCacheDialog.value = false },
        title = { Text("Очистить кэш?") },
        text = { Text("Загруженные медиафайлы будут удалены с устройства и скачаются заново при просмотре.") },
        confirmButton = {
            TextButton(onClick = {
                context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                showCacheDialog.value = false
                Toast.makeText(context, "Кэш очищен", Toast.LENGTH_SHORT).show()
            }) { Text("Очистить", color = neonYellow) }
        },
        dismissButton = { TextButton(onClick = { showCacheDialog.value = false }) { Text("Отмена", color = textGray) } }
    )
    // Shows the REST and socket addresses taken from the two network classes' constants.
    if (showNetworkDialog.value) AlertDialog(
        onDismissRequest = { showNetworkDialog.value = false },
        title = { Text("Сервер сообщений") },
        text = { Text("REST: ${PrivitecApiClient.BASE_URL}\nСокеты: ${PrivitecSocketService.SERVER_URL}") },
        confirmButton = { TextButton(onClick = { showNetworkDialog.value = false }) { Text("Закрыть", color = neonYellow) } }
    )
    if (showAboutDialog.value) AlertDialog(
        onDismissRequest = { showAboutDialog.value = false },
        title = { Text("PRIVITEC v$currentVersionName") },
        text = { Text("Мессенджер PRIVITEC. Сообщения и данные аккаунта передаются только на сервер PRIVITEC.") },
        confirmButton = { TextButton(onClick = { showAboutDialog.value = false }) { Text("Закрыть", color = neonYellow) } }
    )
    // Outside taps and back are ignored while downloading, and the close button is disabled then
    // too, so the dialog stays until the download ends.
    if (showUpdateDialog.value) AlertDialog(
        onDismissRequest = { if (!isDownloading.value) showUpdateDialog.value = false },
        title = { Text("Обновление PRIVITEC") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(checkStatusMessage.value, color = textWhite)
                if (isChecking.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = neonYellow)
                // The changelog appears only when the found version is newer and its text is not
                // blank.
                updateInfo.value?.takeIf { it.isNewer && it.changelog.isNotBlank() }?.let { Text(it.changelog, color = textGray, fontSize = 12.sp) }
                // Unlike the indeterminate check bar above, this bar is determinate and driven by
                // downloadProgress from 0 to 1.
                if (isDownloading.value) LinearProgressIndicator(progress = { downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth(), color = neonYellow)
                if (isDownloaded.value) Text("APK загружен", color = neonYellow, fontSize = 12.sp)
                downloadError.value?.let { Text(it, color = Color(0xFFFF8E9D), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            val info = updateInfo.value
            if (info != null && !isChecking.value) Button(
                onClick = {
                    isDownloading.value = true
                    downloadError.value = null
                    scope.launch { downloadAndInstallUpdate(context, info.apkUrl, updateInfo, downloadProgress, isDownloading, isDownloaded, downloadError) }
                },
                enabled = !isDownloading.value,
                colors = ButtonDefaults.buttonColors(containerColor = neonYellow)
            ) { UpdateButtonContent(updateInfo) }
        },
        dismissButton = { TextButton(onClick = { showUpdateDialog.value = false }, enabled = !isDownloading.value) { Text("Закрыть", color = textGray) } }
    )
}
