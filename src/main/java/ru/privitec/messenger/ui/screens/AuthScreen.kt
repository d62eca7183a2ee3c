package ru.privitec.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.oledBlack
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

internal fun setFlow(flow: MutableState<JSONObject>, value: JSONObject) { flow.value = value }
internal fun setConfig(config: MutableState<JSONObject?>, value: JSONObject) { config.value = value }
internal fun setEmailSentNotice(notice: MutableState<String>, value: String) { notice.value = value }

/** Тело запроса шага: всё, что поток знает к этому моменту (flowId, e-mail, код). */
internal fun authPayload(flow: MutableState<JSONObject>): JSONObject = JSONObject(flow.value.toString())

/**
 * Ответ сервиса входа: готовый вход (accessToken и user) сохраняется один раз, введённые секреты
 * стираются; иначе ответ становится следующим шагом потока.
 */
internal suspend fun accept(
    viewModel: MessengerViewModel,
    onAuthSuccess: () -> Unit,
    flow: MutableState<JSONObject>,
    accepted: MutableState<Boolean>,
    password: MutableState<String>,
    cloud: MutableState<String>,
    confirm: MutableState<String>,
    cloudConfirm: MutableState<String>,
    error: MutableState<String?>,
    value: JSONObject,
) {
    setFlow(flow, value)
    setError(error, null)
    if (!value.has("accessToken") || accepted.value) return
    viewModel.acceptSecureAuth(value)
    accepted.value = true
    listOf(password, cloud, confirm, cloudConfirm).forEach { it.value = "" }
    onAuthSuccess()
}

/**
 * Экран входа: вход по логину и паролю, регистрация, код на почту и вход через сервисы из
 * конфигурации сервера. Без [onBack] (нет активного аккаунта) закрыть его нельзя.
 */
@Composable
fun AuthScreen(viewModel: MessengerViewModel, onAuthSuccess: () -> Unit, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val api = remember(context) { SecureAuthClient(context) }
    val scope = rememberCoroutineScope()
    val flow = remember { mutableStateOf(JSONObject()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val config = remember { mutableStateOf<JSONObject?>(null) }
    val accepted = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val cloud = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val cloudConfirm = remember { mutableStateOf("") }
    val emailSentNotice = remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("Вход") }
    var login by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }

    LaunchedEffect(api) { loadConfig(api, config, error) }
    BackHandler(enabled = onBack != null) { onBack?.invoke() }

    // The view model answers after its sync; a screen closed by then (its scope cancelled) closes nothing
    val onResult: (Boolean, String) -> Unit = { ok, message ->
        setBusy(busy, false)
        if (!ok) setError(error, message.ifBlank { "Не удалось войти" }) else if (scope.isActive) onAuthSuccess()
    }
    fun run(block: suspend () -> Unit) {
        setBusy(busy, true)
        setError(error, null)
        scope.launch { block() }
    }
    val buttonColors = ButtonDefaults.buttonColors(containerColor = neonYellow, contentColor = Color.Black)

    Column(
        Modifier.fillMaxSize().background(oledBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (onBack != null) TextButton(onBack) { Text("Назад", color = textGray) }
        Text("PRIVITEC", color = neonYellow, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf("Вход", "Регистрация", "Почта").forEach { item ->
                TextButton({ mode = item; setError(error, null) }) {
                    Text(item, color = if (mode == item) neonYellow else textGray, fontWeight = FontWeight.Bold)
                }
            }
        }
        when (mode) {
            "Вход" -> {
                OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин или телефон") }, singleLine = true)
                OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                Button({ run { viewModel.login(login.trim(), password.value, onResult) } }, Modifier.fillMaxWidth(),
                    enabled = !busy.value && login.isNotBlank() && password.value.isNotBlank(), colors = buttonColors) { Text("Войти") }
            }
            "Регистрация" -> {
                OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Имя пользователя") }, singleLine = true)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                Button({ run { viewModel.register(login.trim(), name.trim(), phone.trim(), password.value, onResult) } }, Modifier.fillMaxWidth(),
                    enabled = !busy.value && login.isNotBlank() && password.value.isNotBlank(), colors = buttonColors) { Text("Зарегистрироваться") }
            }
            else -> {
                val codeSent = flow.value.has("flowId")
                OutlinedTextField(flow.value.optString("email"), { setFlow(flow, JSONObject().put("email", it)) }, Modifier.fillMaxWidth(),
                    label = { Text("E-mail") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                if (codeSent) OutlinedTextField(flow.value.optString("code"), { setFlow(flow, authPayload(flow).put("code", it)) },
                    Modifier.fillMaxWidth(), label = { Text("Код из письма") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                Button({
                    run {
                        requestEmailCode(api, flow, viewModel, onAuthSuccess, accepted, password, cloud, confirm, cloudConfirm,
                            error, emailSentNotice, busy)
                    }
                }, Modifier.fillMaxWidth(), enabled = !busy.value, colors = buttonColors) { Text(if (codeSent) "Подтвердить" else "Получить код") }
                if (emailSentNotice.value.isNotBlank()) Text(emailSentNotice.value, color = textGray, fontSize = 13.sp)
            }
        }
        config.value?.optJSONArray("providers")?.let { providers ->
            for (i in 0 until providers.length()) {
                val provider = providers.optString(i)
                OutlinedButton({ run { startOAuth(api, provider, context, flow, error, busy) } }, Modifier.fillMaxWidth(),
                    enabled = !busy.value) { Text("Войти через ${provider.replaceFirstChar { it.uppercase() }}", color = neonYellow) }
            }
        }
        if (busy.value) CircularProgressIndicator(color = neonYellow)
        error.value?.let { Text(it, color = Color(0xFFFF5252), fontSize = 13.sp) }
    }
}
