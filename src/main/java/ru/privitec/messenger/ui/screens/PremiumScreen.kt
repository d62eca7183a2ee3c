/*
 * Renders the Premium subscription screen. It shows a header, a list of benefits and selectable
 * plan cards, with payment controls in a bottom bar. PremiumScreen holds all screen state in
 * Compose state holders and passes those holders to fragment composables and helpers, which write
 * to them directly. For each account, plans are fetched first, then the selection is reconciled
 * with them, and only then is the subscription refreshed. A second effect checks a pending payment
 * only while the screen is resumed; refresh turns a session failure into a login-required flag and
 * any other failure into an error text.
 */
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
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.MutableState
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

/**
 * Tint for the benefit icons; being internal, it is visible to the rest of the module.
 */
internal val DiamondBlue = Color(0xFF8CE9FF)

/**
 * onBack is wired to the top bar's arrow button and onLogin is passed down to the bottom bar
 * content.
 */
@Composable
fun PremiumScreen(
    viewModel: MessengerViewModel,
    onBack: () -> Unit,
    onLogin: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val user = viewModel.userProfile.collectAsState()
    val status = viewModel.premium.collectAsState()
    // Becomes an empty id while no profile is loaded, and that value still keys the effects and
    // saveable state below.
    val account = user.value?.id.orEmpty()
    val api = viewModel.premiumClient
    // Plain remember, so after the activity is recreated the list starts empty and the account
    // effect fetches it again.
    val plans = remember { mutableStateOf(emptyList<PremiumPlan>()) }
    // Defaults to the "test2" plan. The LaunchedEffect below replaces it once plans load. It is keyed by
    // account, so switching accounts resets the selection.
    val selectedPlanId = rememberSaveable(account) { mutableStateOf("test2") }
    // Seeded from api.pending(account) once per account; being saveable, it outlasts recreation,
    // so polling can resume.
    val pendingPaymentId = rememberSaveable(account) { mutableStateOf(api.pending(account)) }
    // Starts true so the spinner shows before the first load effect has run.
    val isLoadingPlans = remember { mutableStateOf(true) }
    // busy, loginRequired, error and notice are shared with the fragment composables, which set
    // them through the helpers at the end of the file.
    val busy = remember { mutableStateOf(false) }
    val loginRequired = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again on each account change; a restart cancels the run still
    // in progress.
    LaunchedEffect(account) {
        isLoadingPlans.value = true
        try {
            plans.value = api.plans()
            // With an empty plan list the id becomes "", which leaves plan below null and keeps
            // the pay button disabled.
            if (plans.value.none { item -> item.id == selectedPlanId.value }) selectedPlanId.value = plans.value.firstOrNull()?.id ?: ""
            // Reached only if api.plans() returned, so a failed plan load also skips the
            // subscription refresh for that run.
            refresh(viewModel, loginRequired, error)
        } catch (cause: CancellationException) {
            // Rethrown so that a run cancelled by an account switch or by leaving the screen is
            // not shown as an error.
            throw cause
        } catch (cause: Exception) {
            error.value = cause.message
        } finally {
            // Runs on success, failure and cancellation alike; a restarted run sets the flag back
            // to true on its first line.
            isLoadingPlans.value = false
        }
    }

    // Checks the pending payment while the screen is resumed.
    LaunchedEffect(account, lifecycleOwner, pendingPaymentId.value) {
        // repeatOnLifecycle starts the block each time the screen reaches RESUMED and cancels it
        // when the screen drops below that state. The effect is also keyed on the pending id, so
        // clearing or replacing it restarts or ends the checking.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // With nothing pending there is nothing to check, and the block ends at once.
            pendingPaymentId.value ?: return@repeatOnLifecycle
            pollPaymentStatus(viewModel, loginRequired, error, pendingPaymentId, api, account, notice)
        }
    }

    // Null when no loaded plan matches, for example while loading or after an empty list set the
    // id to "".
    val plan = plans.value.firstOrNull { it.id == selectedPlanId.value }
    Scaffold(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        topBar = { Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onBack) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }; Text("Privitec Premium", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) } },
        bottomBar = {
            Surface(color = Color(0xFF171D2C)) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
                    Column(Modifier.widthIn(max = 720.dp).fillMaxWidth()) {
                        // Receives nearly every state holder so the payment controls can set busy,
                        // error, notice and the pending id themselves.
                        PremiumColumnContent(plan, account, onLogin, pendingPaymentId, api, scope, context, viewModel, error, notice, busy, isLoadingPlans, loginRequired, status)
                    }
                }
            }
        },
        containerColor = Color(0xFF0E121D),
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopCenter) {
        // The 720 dp cap matches the bottom bar's column, so list and buttons share one width on
        // wide screens.
        LazyColumn(modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The call's result is invoked with the LazyItemScope as its argument.
            item { PremiumHeaderItem(user, status)(this) }
            item { PremiumBenefit(Icons.Default.Diamond, "Значок рядом с вашим именем", "Виден другим пользователям Privitec Messenger") }
            item { PremiumBenefit(Icons.Default.Sell, "Кастомный статус", "Можно дополнять обычные статусы") }
            item { PremiumBenefit(Icons.Default.BookmarkAdd, "Папка «Скоро»", "Место для задач на более поздний срок") }
            item { PremiumBenefit(Icons.Default.Devices, "Все PWA-устройства", "Один аккаунт работает сразу на нескольких устройствах") }
            // Gets the scope, client, account and state holders, so this item can launch its own
            // work and report through notice, loginRequired and error.
            item { PremiumItemContent(status, scope, api, account, viewModel, notice, loginRequired, error)(this) }
            if (isLoadingPlans.value) item { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text("Загружаем тарифы...", color = Color.White) } }
            // The test-plan note appears only when a loaded plan has the id "test2", the same id
            // used as the default selection.
            if ("test2" in plans.value.map(PremiumPlan::id)) item {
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
            // Plan ids must be unique, because LazyColumn rejects duplicate keys.
            items(plans.value, key = { it.id }) { item ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = PremiumPlanSelectAction(item, pendingPaymentId, selectedPlanId)::invoke),
                    colors = CardDefaults.cardColors(if (item.id == selectedPlanId.value) Color(0xFF123A66) else Color(0xFF1F2735)),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    PremiumPlanRow(item, selectedPlanId)()
                }
            }
            // Retry is offered only after loading has finished with no plans, whether the fetch
            // failed or the server returned an empty list.
            if (!isLoadingPlans.value && plans.value.isEmpty()) {
                item { RetryPlansButton(scope, api, plans, error)(this) }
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
 * Opens confirmationUrl with an ACTION_VIEW intent. If startActivity throws, for example when no
 * app can handle the link, the error text is set instead and the exception goes no further.
 */
internal fun openPayment(context: Context, error: MutableState<String?>, confirmationUrl: String) {
    if (runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(confirmationUrl))) }.isFailure) error.value = "Не удалось открыть браузер. Можно повторно открыть оплату ниже."
}

/**
 * Shared by the load effect and the premium fragments. On success it clears the login flag but
 * leaves any earlier error text in place. AccountSessionRequired is caught before the general
 * Exception branch, so a missing session raises the login flag rather than showing a message.
 */
internal suspend fun refresh(
    viewModel: MessengerViewModel,
    requiresLogin: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        viewModel.refreshPremium()
        requiresLogin.value = false
    } catch (cause: AccountSessionRequired) {
        requiresLogin.value = true
    } catch (cause: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine is not reported as a load failure.
        throw cause
    } catch (cause: Exception) {
        // Falls back to a fixed text when the exception has no message.
        error.value = cause.message ?: "Не удалось загрузить подписку"
    }
}

// The premium fragments' state setters and getters.
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun setNotice(notice: MutableState<String?>, value: String?) { notice.value = value }
internal fun setRequiresLogin(requiresLogin: MutableState<Boolean>, value: Boolean) { requiresLogin.value = value }
internal fun setPaymentId(paymentId: MutableState<String?>, value: String?) { paymentId.value = value }
/**
 * Both this and paymentIdValue return the current pending payment id, or null when none is
 * pending.
 */
internal fun paymentId(paymentId: MutableState<String?>) = paymentId.value
internal fun paymentIdValue(paymentId: MutableState<String?>) = paymentId.value
/**
 * Returns the plan id currently chosen, which can be "" after an empty plan list.
 */
internal fun selectedPlanId(selected: MutableState<String>) = selected.value
internal fun setSelectedPlanId(selected: MutableState<String>, value: String) { selected.value = value }

/**
 * Declared on RowScope, so it can be used only inside Row-scoped content such as a Button's
 * content lambda.
 */
@Composable
internal fun RowScope.PremiumCheckPaymentLabel() { Text("Проверить оплату") }
