package ru.privitec.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.network.AccountSessionRequired
import ru.privitec.messenger.data.premium.PremiumPlan
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

private val DiamondBlue = Color(0xFF8CE9FF)

@Composable
fun PremiumScreen(
    viewModel: MessengerViewModel,
    onBack: () -> Unit,
    onLogin: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val user by viewModel.userProfile.collectAsState()
    val status by viewModel.premium.collectAsState()
    val account = user?.id.orEmpty()
    val api = viewModel.premiumClient
    var plans by remember { mutableStateOf(emptyList<PremiumPlan>()) }
    // Defaults to the "test2" plan. The block at 98 replaces it once plans load. It is keyed by
    // account, so switching accounts resets the selection.
    var selectedPlanId by rememberSaveable(account) { mutableStateOf("test2") }
    // Restored from api.pending(account), so a payment started before the screen was left is still
    // polled on return.
    var pendingPaymentId by rememberSaveable(account) { mutableStateOf(api.pending(account)) }
    var isLoadingPlans by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var loginRequired by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(account) {
        isLoadingPlans = true
        try {
            plans = api.plans()
            // With an empty plan list the id becomes "", which leaves plan at 145 null and keeps
            // the pay button disabled.
            if (plans.none { item -> item.id == selectedPlanId }) selectedPlanId = plans.firstOrNull()?.id ?: ""
            refresh(viewModel, { loginRequired = it }, { error = it })
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.message
        } finally {
            isLoadingPlans = false
        }
    }

    // Checks the pending payment while the screen is resumed.
    LaunchedEffect(account, lifecycleOwner, pendingPaymentId) {
        // Polling stops when the screen leaves RESUMED and starts again from the first attempt on
        // each resume.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val payment = pendingPaymentId ?: return@repeatOnLifecycle
            // 20 attempts at 1.5 s each is about 30 s per resume. A payment still pending after
            // that is next checked on the next resume or key change.
            repeat(20) {
                delay(1_500)
                // True for every outcome that ends polling: success, cancellation, session loss
                // and any other failure. Only a still-pending status keeps the loop going.
                val alreadyConfirmed = try {
                    val result = api.status(account, payment)
                    if (result.isSucceeded) {
                        // Clears the stored id as well as the state, so the next 87 restore for
                        // this account does not pick the payment up again.
                        api.clearPending(account)
                        // pendingPaymentId is a key of this effect, so clearing it restarts the
                        // effect, which then exits at 112.
                        pendingPaymentId = null
                        refresh(viewModel, { loginRequired = it }, { error = it })
                        notice = "Платёж подтверждён. Премиум активирован"
                        true
                    } else if (result.isCanceled) {
                        api.clearPending(account)
                        pendingPaymentId = null
                        error = "Платёж отменён"
                        true
                    } else false
                } catch (cause: AccountSessionRequired) {
                    // The pending id is kept, so polling resumes on a later resume once the
                    // session is restored.
                    loginRequired = true
                    true
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // Any other failure also stops this round; the pending id stays for the next
                    // resume.
                    error = cause.message ?: "Не удалось проверить платёж"
                    true
                }
                if (alreadyConfirmed) {
                    return@repeatOnLifecycle
                }
            }
        }
    }

    // Null before plans load and whenever selectedPlanId is not among them.
    val plan = plans.firstOrNull { it.id == selectedPlanId }
    Scaffold(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        topBar = { Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onBack) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }; Text("Privitec Premium", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) } },
        bottomBar = {
            Surface(color = Color(0xFF171D2C)) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
                    Column(Modifier.widthIn(max = 720.dp).fillMaxWidth()) {
                        error?.let { Text(it, color = Color(0xFFFFB4AB)) }
                        notice?.let { Text(it, color = Color(0xFF9BD5FF)) }
                        // Every press calls api.create for the selected plan. The returned id is
                        // saved and replaces any earlier pending one, which restarts polling
                        // through the effect key. The id is saved before the browser opens, so it
                        // survives the app going to the background. busy blocks repeat presses
                        // while the request runs.
                        Button({ scope.launch { busy = true; error = null; runCatching { api.create(plan?.id.orEmpty()) }.onSuccess { api.savePending(account, it.id); pendingPaymentId = it.id; openPayment(context, { error = it }, it.confirmationUrl); Unit }.onFailure { if (it is AccountSessionRequired) loginRequired = true else error = it.message }; busy = false } }, enabled = !busy && !isLoadingPlans && plan != null, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                            Text(if (pendingPaymentId != null) "Открыть оплату ещё раз" else "Оплатить ${plan?.priceRubles ?: ""} ₽")
                        }
                        if (plan?.autoRenew == true) {
                            Text(
                                "Автопродление включается по умолчанию и оплата произойдёт сразу. Отключить его можно в разделе Управление подпиской.",
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp)
                            )
                        }
                    }
                }
            }
        },
        containerColor = Color(0xFF0E121D),
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopCenter) {
        LazyColumn(modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(Icons.Default.Diamond, null, Modifier.size(36.dp), DiamondBlue)
                    Column {
                        Text("Privitec Premium", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                // The test plan is checked first because its expiry date is not
                                // meaningful to show.
                                status?.active == true && status?.planId == "test2" -> "Активен тестовый тариф на 2 минуты"
                                // A missing expiresAt shows an empty date rather than "null".
                                status?.active == true -> "Активен до ${status?.expiresAt?.take(10).orEmpty()}"
                                user?.name.isNullOrBlank() -> "Выберите подходящий тариф"
                                else -> user!!.name
                            },
                            color = Color(0xFFB7C7D5)
                        )
                    }
                }
            }
            item { PremiumBenefit(Icons.Default.Diamond, "Значок рядом с вашим именем", "Виден другим пользователям Privitec Messenger") }
            item { PremiumBenefit(Icons.Default.Sell, "Кастомный статус", "Можно дополнять обычные статусы") }
            item { PremiumBenefit(Icons.Default.BookmarkAdd, "Папка «Скоро»", "Место для задач на более поздний срок") }
            item { PremiumBenefit(Icons.Default.Devices, "Все PWA-устройства", "Один аккаунт работает сразу на нескольких устройствах") }
            item {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Управление подпиской", color = Color.White, fontWeight = FontWeight.Bold)
                        // The active check runs first, so status is non-null where !! is applied.
                        // The three branches are: auto-renewing, which offers to disable;
                        // cancelling at period end, which shows nothing here and the card at 213
                        // instead; and inactive, which shows the explanation.
                        if (status?.active == true && !status?.cancelAtPeriodEnd!!) {
                            // Refreshes after success so status switches this card to the resume
                            // card at 213.
                            Button({ scope.launch { error = null; notice = null; runCatching { api.enableTrialAndCancelAtPeriodEnd(status?.planId.orEmpty()) }.onSuccess { notice = "Автопродление отключено. Тестовый доступ завершится через 2 минуты."; refresh(viewModel, { loginRequired = it }, { error = it }) }.onFailure { if (it is AccountSessionRequired) loginRequired = true else error = it.message } } }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Text("Отключить автопродление") }
                            Text(
                                "Это активирует тестовый платёж на 2 минуты и не спишет основную стоимость тарифа.",
                                color = Color(0xFFB7C7D5),
                                fontSize = 13.sp
                            )
                        } else if (status?.active != true) {
                            Text("После истечения доступа отмена автопродления недоступна. Действующая подписка недоступна.", color = Color(0xFFB7C7D5), fontSize = 13.sp)
                        }
                    }
                }
            }
            item {
                // Shown only in the state that 199 leaves without a button.
                if (status?.active == true && status?.cancelAtPeriodEnd == true) {
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Button({ scope.launch { error = null; notice = null; runCatching { api.resume(status?.planId.orEmpty()) }.onSuccess { notice = "Автопродление возобновлено. Оплата будет выполнена текущим тестовым методом."; refresh(viewModel, { loginRequired = it }, { error = it }) }.onFailure { if (it is AccountSessionRequired) loginRequired = true else error = it.message } } }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Text("Включить автопродление") }
                            Text("После следующей успешной оплаты подписка продолжится автоматически.", color = Color(0xFFB7C7D5), fontSize = 13.sp)
                        }
                    }
                }
            }
            item {
                // Hidden when history is null. An empty list shows only the heading.
                status?.history?.let { history ->
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("История платежей", color = Color.White, fontWeight = FontWeight.Bold)
                            // Shows only the first 16 characters of createdAt.
                            history.forEach { item -> Text("${item.createdAt.take(16)} · ${item.amountValue} ₽ · ${item.status}", color = Color(0xFFB7C7D5), fontSize = 13.sp) }
                        }
                    }
                }
            }
            if (isLoadingPlans) item { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text("Загружаем тарифы...", color = Color.White) } }
            // The description card appears only when the server returns a "test2" plan.
            if ("test2" in plans.map(PremiumPlan::id)) item {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Тестовый тариф на 2 минуты", color = Color.White, fontWeight = FontWeight.Bold)
                        Text(
                            "Бесплатный доступ к Premium для проверки отключения автопродления и доступа через веб-интерфейс. Используйте этот тариф, чтобы протестировать статус, возобновление и окончание подписки меньше чем за три минуты.",
                            color = Color(0xFFB7C7D5),
                            fontSize = 13.sp
                        )
                    }
                }
            }
            // Plan ids serve as LazyColumn keys, so they must be unique. Selection is locked while
            // a payment is pending, so the chosen plan cannot change under a created payment.
            items(plans, key = { it.id }) { item ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { if (pendingPaymentId == null) selectedPlanId = item.id },
                    colors = CardDefaults.cardColors(if (item.id == selectedPlanId) Color(0xFF123A66) else Color(0xFF1F2735)),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(item.name, color = Color.White, fontWeight = FontWeight.Bold)
                        Text("${item.description} · ${item.priceRubles} ₽", color = Color(0xFFB7C7D5), fontSize = 13.sp)
                    }
                }
            }
            // Offered only after loading has finished with no plans. The retry does not toggle
            // isLoadingPlans.
            if (!isLoadingPlans && plans.isEmpty()) {
                item {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                runCatching { api.plans() }
                                    .onSuccess { plans = it }
                                    .onFailure { error = it.message }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp)
                    ) { Text("Повторить загрузку тарифов") }
                }
            }
        }
        }
    }
}

@Composable
private fun PremiumBenefit(icon: ImageVector, title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(28.dp), DiamondBlue); Column(Modifier.padding(start = 16.dp)) { Text(title, color = Color.White, fontWeight = FontWeight.SemiBold); Text(subtitle, color = Color(0xFF9BA8BC), fontSize = 13.sp) } }
}

/**
 * startActivity throws when no app handles ACTION_VIEW for the URL. In that case only an error is
 * shown; the pending id stays, so the pay button can reopen it.
 */
private fun openPayment(context: Context, setError: (String?) -> Unit, confirmationUrl: String) {
    if (runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(confirmationUrl))) }.isFailure) setError("Не удалось открыть браузер. Можно повторно открыть оплату ниже.")
}

/**
 * Success clears loginRequired, and AccountSessionRequired sets it. Other failures set the error
 * and leave loginRequired unchanged. Cancellation is rethrown so callers' coroutines stop
 * normally.
 */
private suspend fun refresh(
    viewModel: MessengerViewModel,
    setLoginRequired: (Boolean) -> Unit,
    setError: (String?) -> Unit
) {
    try {
        viewModel.refreshPremium()
        setLoginRequired(false)
    } catch (cause: AccountSessionRequired) {
        setLoginRequired(true)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        setError(cause.message ?: "Не удалось загрузить подписку")
    }
}
