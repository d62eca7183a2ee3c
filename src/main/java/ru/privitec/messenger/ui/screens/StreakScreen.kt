/*
 * Draws a per-chat streak screen in Jetpack Compose. The screen shows a pet character whose stage
 * follows the chat's streakDays, and from ten days on the character can wear items picked from
 * four fixed catalogs. StreakScreen owns four MutableState<String> outfit selections, loaded once
 * from a SharedPreferences file named after the chat id. Both its inline editor and WardrobeSheet
 * write those same state objects and then persist all four through saveWardrobe, so a pick in
 * either place redraws the character at once. The top bar opens AchievementsSheet and
 * WardrobeSheet, which read flows from MessengerViewModel, and MonthlyTasksCard lists the fixed
 * WEEKLY_TASKS. getDaysString supplies the day-count word used across the screen.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.OledBlack
import ru.privitec.messenger.ui.theme.OnlineGreen
import ru.privitec.messenger.ui.theme.StatusState
import ru.privitec.messenger.ui.theme.TextDarkGray
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/**
 * Head-item catalog, matched and stored by id. The first entry's id is the fallback StreakScreen
 * reads when the preferences file has no "hat" key. Renaming an id orphans earlier saved picks:
 * find then returns null and nothing is drawn for that slot.
 */
val HATS = listOf(
    WardrobeItem("none_hat", "Без шапки", "❌", "HATS"),
    WardrobeItem("crown", "Корона дружбы", "👑", "HATS"),
    WardrobeItem("cap", "Кепка PRIVITEC", "🧢", "HATS"),
    WardrobeItem("wizard", "Шляпа мага", "🧙", "HATS"),
    WardrobeItem("party", "Праздничный колпак", "🎉", "HATS")
)

/**
 * Same shape as HATS. "none_glasses" is the fallback StreakScreen passes for the "glasses" key, so
 * the two strings must stay equal for a fresh chat to start on this entry.
 */
val GLASSES = listOf(
    WardrobeItem("none_glasses", "Без очков", "❌", "GLASSES"),
    WardrobeItem("cool_shades", "Очки крутости", "🕶️", "GLASSES"),
    WardrobeItem("nerd", "Очки отличника", "👓", "GLASSES"),
    WardrobeItem("star_eyes", "Звездный взгляд", "🤩", "GLASSES")
)

/**
 * "none_clothes" is the fallback for the "clothes" key. The selected entry's icon is drawn in the
 * character's body row, left of any accessory.
 */
val CLOTHES = listOf(
    WardrobeItem("none_clothes", "Без одежды", "❌", "CLOTHES"),
    WardrobeItem("tuxedo", "Смокинг", "👔", "CLOTHES"),
    WardrobeItem("scarf", "Теплый шарф", "🧣", "CLOTHES"),
    WardrobeItem("hoodie", "Неоновое худи", "🧥", "CLOTHES"),
    WardrobeItem("cape", "Плащ супергероя", "🦸", "CLOTHES")
)

/**
 * The default id here is "none_acc", and it must match the fallback StreakScreen passes to
 * prefs.getString("accessory", ...), not the list's name.
 */
val ACCESSORIES = listOf(
    WardrobeItem("none_acc", "Без аксессуара", "❌", "ACCESSORIES"),
    WardrobeItem("medal", "Золотая медаль", "🥇", "ACCESSORIES"),
    WardrobeItem("coffee", "Кофе брейк", "☕", "ACCESSORIES"),
    WardrobeItem("controller", "Геймпад", "🎮", "ACCESSORIES"),
    WardrobeItem("fire", "Вечный огонёк", "🔥", "ACCESSORIES")
)

/**
 * Display data for one task. MonthlyTasksCard turns progress / target into the bar fraction, while
 * the counter colour comes from isCompleted alone and is not computed from the two numbers.
 */
data class WeeklyTask(
    val id: String,
    val title: String,
    val description: String,
    val progress: Int,
    val target: Int,
    val rewardTokens: Long,
    val isCompleted: Boolean,
    val isClaimed: Boolean
)

/**
 * Fixed values that MonthlyTasksCard renders as they stand, so the screen changes only when this
 * list changes. For example, task1 shows "12 / 20" with a bar 12 / 20 = 0.6 full, and task3 shows
 * "1 / 3", about 0.33.
 */
val WEEKLY_TASKS = listOf(
    WeeklyTask(
        id = "task1",
        title = "Болтун недели",
        description = "Отправь 20 сообщений в разных чатах",
        progress = 12,
        target = 20,
        rewardTokens = 50,
        isCompleted = false,
        isClaimed = false
    ),
    WeeklyTask(
        id = "task2",
        title = "Активный друг",
        description = "Поставь 5 реакций на сообщения друзей",
        progress = 4,
        target = 5,
        rewardTokens = 30,
        isCompleted = false,
        isClaimed = false
    ),
    WeeklyTask(
        id = "task3",
        title = "Чистый воздух",
        description = "Оставь 3 отзыва в магазине PrivitecShop",
        progress = 1,
        target = 3,
        rewardTokens = 100,
        isCompleted = false,
        isClaimed = false
    )
)


/**
 * Bottom sheet that lists every chat with a running streak. Both flows are collected as Compose
 * state, so the sheet updates while open if the profile or chat list emits again. Tapping outside
 * or swiping down calls onDismiss, and the caller must clear its flag or the sheet stays composed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AchievementsSheet(
    viewModel: MessengerViewModel,
    onDismiss: () -> Unit
) {
    val userMe by viewModel.userProfile.collectAsState()
    val chats by viewModel.chats.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = OledBlack) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // userProfile may be null before it loads. orEmpty keeps the word "null" out of the
            // header, and the streak lines below still render.
            Text("🏆 Достижения ${userMe?.name.orEmpty()}", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = NeonYellow)
            // One line per chat with a running streak.
            chats.filter { it.streakDays > 0 }.forEach { chat ->
                Text("🔥 ${chat.name}: ${chat.streakDays} ${getDaysString(chat.streakDays)}", fontSize = 13.sp, color = TextWhite)
            }
        }
    }
}

/**
 * Bottom sheet editing the outfit StreakScreen draws. outfit must hold at least four states in the
 * order hat, glasses, clothes, accessory. The destructuring below takes components 1 to 4 by
 * position, so a different order sends picks to the wrong catalog and preference key, and a
 * shorter list throws IndexOutOfBoundsException.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WardrobeSheet(
    viewModel: MessengerViewModel,
    onDismiss: () -> Unit,
    // StreakScreen's hat, glasses, clothes and accessory: a choice here is worn there at once
    outfit: List<MutableState<String>>
) {
    val context = LocalContext.current
    // The open chat's outfit, in the same preferences file and keys as StreakScreen's editor.
    val chatId by viewModel.selectedChatId.collectAsState()
    // remember is keyed on chatId, so the preferences handle is reopened when the selected chat id
    // changes and reused on every other recomposition.
    val prefs = remember(chatId) { context.getSharedPreferences("privitec_cat_wardrobe_$chatId", Context.MODE_PRIVATE) }
    // These are the caller's own state objects, not copies of their values, so assigning .value
    // here recomposes StreakScreen's character behind the sheet.
    val (selectedHat, selectedGlasses, selectedClothes, selectedAccessory) = outfit
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = OledBlack) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each Triple pairs a heading, its catalog and the state it edits. onSelect assigns
            // the state before calling saveWardrobe, which reads all four .value fields, so the
            // new pick is stored together with the three unchanged ones.
            listOf(
                Triple("\u0413\u043e\u043b\u043e\u0432\u043d\u043e\u0439 \u0443\u0431\u043e\u0440", HATS, selectedHat),
                Triple("\u041e\u0447\u043a\u0438 \u0438 \u0432\u0437\u0433\u043b\u044f\u0434", GLASSES, selectedGlasses),
                Triple("\u041e\u0434\u0435\u0436\u0434\u0430 \u0438 \u043a\u043e\u0441\u0442\u044e\u043c\u044b", CLOTHES, selectedClothes),
                Triple("\u0410\u043a\u0441\u0435\u0441\u0441\u0443\u0430\u0440\u044b", ACCESSORIES, selectedAccessory)
            ).forEach { (categoryName, items, selected) ->
                WardrobeCategoryRow(categoryName = categoryName, items = items, selectedId = selected.value, onSelect = {
                    selected.value = it
                    saveWardrobe(prefs, selectedHat, selectedGlasses, selectedClothes, selectedAccessory)
                })
            }
        }
    }
}

/**
 * Card listing WEEKLY_TASKS with a counter and bar per task; a tap anywhere on it opens an info
 * dialog. showInfoDialog is plain remember state, so the open flag is lost if the card leaves
 * composition.
 */
@Composable
fun MonthlyTasksCard(modifier: Modifier = Modifier) {
    var showInfoDialog by remember { mutableStateOf(false) }
    // clickable wraps the caller's modifier before MetallicCard adds width, clip and border. The
    // tap area is therefore the whole card, and the ripple is drawn before the rounded clip.
    MetallicCard(
        modifier = modifier.clickable { showInfoDialog = true }
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Задания недели", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = NeonYellow)
            WEEKLY_TASKS.forEach { task ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(task.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = TextWhite)
                    // The colour follows isCompleted, not the numbers. task2 at "4 / 5" stays
                    // yellow, and so would any task whose progress reached target while the flag
                    // is false.
                    Text("${task.progress} / ${task.target}", fontSize = 13.sp, color = if (task.isCompleted) OnlineGreen else NeonYellow)
                }
                Text(task.description, fontSize = 11.5.sp, color = TextGray)
                // The lambda form of progress is read at draw time. coerceIn keeps the fraction in
                // 0..1, so progress beyond target draws a full bar: 25 / 20 = 1.25 is drawn as
                // 1.0.
                LinearProgressIndicator(
                    progress = { (task.progress.toFloat() / task.target).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)),
                    color = NeonYellow,
                    trackColor = Color(0xFF262626)
                )
            }
        }
    }

    // AlertDialog opens in its own window, so emitting it after the card does not affect the
    // card's layout. Dismissing by tapping outside and pressing the button both clear the same
    // flag.
    if (showInfoDialog) {
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            title = { Text("О серии (New Year Season)") },
            text = {
                Text("Дружеский трофей: отправьте в мессенджере 25 сообщений за 30 дней. 📅 Бонус 1 (7 дней): Уникальный значок под аватаром! 🏆 Бонус 2 (14 дней): Эксклюзивный кастомный цвет (акцентный). 🎁 Бонус 3 (21 день): 3 настоящих коробки с подарками.")
            },
            confirmButton = {
                Button(onClick = { showInfoDialog = false }) {
                    Text("Понятно! 👍")
                }
            }
        )
    }
}

/**
 * Shared card frame. clip runs before background and border, so the vertical gradient and the 1 dp
 * outline both follow the 14 dp rounded corners. The caller's modifier comes first in the chain,
 * ahead of fillMaxWidth.
 */
@Composable
private fun MetallicCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF2A2A2A), Color(0xFF141414))))
            .border(1.dp, Color(0xFF3A3A3A), RoundedCornerShape(14.dp))
    ) {
        content()
    }
}

/**
 * Screen for one chat's streak. Everything shown is derived from chat on each recomposition,
 * except the four outfit states, which are read from preferences once and afterwards change only
 * through the inline editor or WardrobeSheet. onBackClick and onSendStreakInvite are handed
 * straight to the back icon and the invite button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreakScreen(
    chat: ChatEntity,
    onBackClick: () -> Unit,
    onSendStreakInvite: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The preferences file name embeds chat.id, so each chat keeps its own outfit. For example,
    // chat 42 uses "privitec_cat_wardrobe_42". remember has no key, so the file is opened once per
    // composition, not on every recomposition.
    val prefs = remember {
        context.getSharedPreferences("privitec_cat_wardrobe_${chat.id}", Context.MODE_PRIVATE)
    }

    // getString returns its default when the key is absent; the elvis repeats that default because
    // the return type is nullable. These four states are the single source the character, the
    // inline editor and WardrobeSheet all read and write.
    val selectedHat = remember { mutableStateOf(prefs.getString("hat", "none_hat") ?: "none_hat") }
    val selectedGlasses = remember { mutableStateOf(prefs.getString("glasses", "none_glasses") ?: "none_glasses") }
    val selectedClothes = remember { mutableStateOf(prefs.getString("clothes", "none_clothes") ?: "none_clothes") }
    val selectedAccessory = remember { mutableStateOf(prefs.getString("accessory", "none_acc") ?: "none_acc") }

    val streakDays = chat.streakDays
    // One threshold gates the top-bar wardrobe button, every worn-item draw and the inline editor.
    // The stage branch and the sparkles test the same >= 10 separately. Below ten days saved picks
    // remain in preferences but are not drawn.
    val isWardrobeUnlocked = streakDays >= 10
    // The sheets read the activity's view model, the one the conversation selected this chat in
    val viewModel: MessengerViewModel = viewModel()
    var showAchievements by remember { mutableStateOf(false) }
    var showWardrobe by remember { mutableStateOf(false) }
    
    // Flashy Pulse animation for cat
    val infiniteTransition = rememberInfiniteTransition(label = "cat_pulse")
    // Pulses between 0.98 and 1.04 of full size with a 1200 ms tween in each direction, so one
    // grow-and-shrink cycle lasts 2400 ms. scale is read during composition in Modifier.scale, so
    // the enclosing content recomposes on every animation frame.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.98f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "cat_scale"
    )

    // Stage calculation
    val stageTitle: String
    val baseAssetEmoji: String
    val stageDescription: String

    // Branch order matters: >= 10 is tested first, then 6..9, then 3..5. Everything else,
    // including 0, 1, 2 and any negative count, gets the first stage. For example, 7 days takes
    // the 6..9 branch, and its description interpolates 10 - 7 = 3. The >= 10 branch and the else
    // branch use the same emoji escape.
    when {
        streakDays >= 10 -> {
            stageTitle = "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 4: \u041a\u043e\u0440\u043e\u043b\u0435\u0432\u0441\u043a\u0438\u0439 \u0411\u0443\u0441\u044f"
            baseAssetEmoji = "\ud83d\udc31"
            stageDescription = "\u041b\u0435\u0433\u0435\u043d\u0434\u0430\u0440\u043d\u044b\u0439 \u043a\u043e\u0442 \u0432\u044b\u0441\u0448\u0435\u0433\u043e \u0440\u0430\u043d\u0433\u0430! \u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0439 \u0433\u0430\u0440\u0434\u0435\u0440\u043e\u0431."
        }
        streakDays in 6..9 -> {
            stageTitle = "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 3: \u041a\u0438\u0431\u0435\u0440-\u0411\u0443\u0441\u044f"
            baseAssetEmoji = "\ud83d\ude3a"
            stageDescription = "\u041a\u0440\u0443\u0442\u043e\u0439 \u0442\u0435\u0445\u043d\u043e\u043b\u043e\u0433\u0438\u0447\u043d\u044b\u0439 \u043a\u043e\u0442 \u0441 \u043d\u0435\u043e\u043d\u043e\u0432\u044b\u043c \u0441\u0438\u044f\u043d\u0438\u0435\u043c. \u0414\u043e \u0433\u0430\u0440\u0434\u0435\u0440\u043e\u0431\u0430: ${10 - streakDays} \u0434\u043d."
        }
        streakDays in 3..5 -> {
            stageTitle = "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 2: \u041e\u0437\u043e\u0440\u043d\u043e\u0439 \u0411\u0443\u0441\u044f"
            baseAssetEmoji = "\ud83d\ude38"
            stageDescription = "\u042d\u043d\u0435\u0440\u0433\u0438\u0447\u043d\u044b\u0439 \u043f\u043e\u0434\u0440\u043e\u0441\u0448\u0438\u0439 \u043a\u043e\u0442\u0438\u043a \u0441 \u0437\u043e\u043b\u043e\u0442\u044b\u043c \u043e\u0448\u0435\u0439\u043d\u0438\u043a\u043e\u043c \u0434\u0440\u0443\u0436\u0431\u044b."
        }
        else -> {
            stageTitle = "\u0423\u0440\u043e\u0432\u0435\u043d\u044c 1: \u041c\u0430\u043b\u044b\u0448 \u0411\u0443\u0441\u044f"
            baseAssetEmoji = "\ud83d\udc31"
            stageDescription = "\u041c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0439 \u043f\u0443\u0448\u0438\u0441\u0442\u044b\u0439 \u043a\u043e\u0442\u0435\u043d\u043e\u043a. \u041f\u0438\u0448\u0438\u0442\u0435 \u0434\u0440\u0443\u0433 \u0434\u0440\u0443\u0433\u0443, \u0447\u0442\u043e\u0431\u044b \u0411\u0443\u0441\u044f \u0440\u043e\u0441 \u0438 \u043a\u0440\u0435\u043f\u0447\u0430\u043b!"
        }
    }

    // Evaluate active worn items
    val hat = HATS.find { it.id == selectedHat.value }
    val glasses = GLASSES.find { it.id == selectedGlasses.value }
    val clothes = CLOTHES.find { it.id == selectedClothes.value }
    val acc = ACCESSORIES.find { it.id == selectedAccessory.value }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = OledBlack,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(chat.name, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = TextWhite)
                        // Green only when statusState is ONLINE. The extension at the end of the
                        // document returns null otherwise, and null fails both comparisons, giving
                        // grey.
                        Text(chat.statusText, color = if (chat.statusState == StatusState.ONLINE || chat.statusState == StatusState.STREAK) OnlineGreen else TextGray, fontSize = 12.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "–ù–∞–∑–∞–¥", tint = TextWhite)
                    }
                },
                actions = {
                    IconButton(onClick = { showAchievements = true }) { Text("\ud83c\udfc6", fontSize = 20.sp) }
                    if (isWardrobeUnlocked) IconButton(onClick = { showWardrobe = true }) { Text("\ud83e\udde5", fontSize = 20.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = OledBlack)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // --- Open Streak Status Badge ---
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF221A00))
                    .border(1.5.dp, NeonYellow, RoundedCornerShape(20.dp))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("\ud83d\udd25", fontSize = 28.sp)
                Spacer(modifier = Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // The count and its word come from the same value. For example, 21 gives 21
                    // with the singular form, 3 gives the 2..4 form, and 12 gives the plural form
                    // through the 11..19 rule.
                    Text(
                        text = "$streakDays ${getDaysString(streakDays)} \u043f\u043e\u0434\u0440\u044f\u0434",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = NeonYellow
                    )
                    // streakActive switches the message and its colour together, green for an
                    // active streak and grey otherwise.
                    Text(
                        text = if (chat.streakActive) "\u0421\u0435\u0440\u0438\u044f \u0430\u043a\u0442\u0438\u0432\u043d\u0430 \u0441\u0435\u0433\u043e\u0434\u043d\u044f \u2705" else "\u041e\u0442\u043f\u0440\u0430\u0432\u044c\u0442\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u0437\u0430\u0436\u0435\u0447\u044c!",
                        fontSize = 11.5.sp,
                        color = if (chat.streakActive) OnlineGreen else TextGray
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // --- Animated Cat Stage Sticker Box ---
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                NeonYellow.copy(alpha = 0.22f),
                                Color(0xFF141414),
                                OledBlack
                            )
                        )
                    )
                    .border(2.dp, NeonYellow.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Compose the Paper Doll Character
                Column(
                    modifier = Modifier.scale(scale),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Hat
                    if (isWardrobeUnlocked && hat != null && hat.icon != "\u274c") {
                        // Drawn only when the wardrobe is unlocked, the id resolves to a catalog
                        // item and its icon differs from the escaped value compared above. offset
                        // moves drawing only, so the column still reserves the hat's full height
                        // while the hat overlaps the face by 12 dp.
                        Text(
                            text = hat.icon,
                            fontSize = 32.sp,
                            modifier = Modifier.offset(y = 12.dp)
                        )
                    }

                    // Cat Base Face / Glasses
                    Box(contentAlignment = Alignment.Center) {
                        // Face and glasses share a centred Box, so the later child, the glasses,
                        // draws on top of the face.
                        Text(
                            text = baseAssetEmoji,
                            fontSize = 82.sp
                        )
                        // The -6 dp offset lifts the glasses toward the eyes without changing the
                        // Box's measured size.
                        if (isWardrobeUnlocked && glasses != null && glasses.icon != "\u274c") {
                            Text(
                                text = glasses.icon,
                                fontSize = 36.sp,
                                modifier = Modifier.offset(y = (-6).dp)
                            )
                        }
                    }

                    // Body Row (Clothes + Acc)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        // The accessory's Spacer is emitted only with the accessory, so clothes
                        // worn alone stay centred with no trailing gap.
                        if (isWardrobeUnlocked && clothes != null && clothes.icon != "\u274c") {
                            Text(clothes.icon, fontSize = 34.sp)
                        }
                        if (isWardrobeUnlocked && acc != null && acc.icon != "\u274c") {
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(acc.icon, fontSize = 30.sp)
                        }
                    }
                }

                // Decorative elements on top if high streak
                if (streakDays >= 10) {
                    Text(
                        text = "\u2728",
                        fontSize = 24.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(20.dp)
                    )
                    Text(
                        text = "\u2b50",
                        fontSize = 20.sp,
                        modifier = Modifier.align(Alignment.BottomStart).padding(24.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Stage Specifics
            Text(
                text = stageTitle,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                color = NeonYellow,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stageDescription,
                fontSize = 13.sp,
                color = TextGray,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp)
            )

            Spacer(modifier = Modifier.height(18.dp))

            // --- Progress to the wardrobe ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF141414))
                    .border(1.dp, Color(0xFF262626), RoundedCornerShape(14.dp))
                    .padding(14.dp)
            ) {
                Column {
                    // Progress bar line representing unlock timeline (10 days)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "\u041f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 \u0433\u0430\u0440\u0434\u0435\u0440\u043e\u0431\u0430 (10 \u0434\u043d\u0435\u0439)",
                            fontSize = 13.sp,
                            color = TextWhite,
                            fontWeight = FontWeight.Medium
                        )
                        // coerceAtMost caps the label, so 14 days shows "10 / 10" rather than "14
                        // / 10".
                        Text(
                            text = "${streakDays.coerceAtMost(10)} / 10 \u0434\u043d.",
                            fontSize = 13.sp,
                            color = NeonYellow,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Fraction is streakDays / 10 clamped to 0..1. For example, 4 days gives 0.4,
                    // 15 days gives 1.5, drawn full, and a negative count draws empty.
                    LinearProgressIndicator(
                        progress = { (streakDays.toFloat() / 10f).coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp)),
                        color = NeonYellow,
                        trackColor = Color(0xFF262626)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The three markers are placed by SpaceBetween, not by value, so they sit
                        // at the bar's start, middle and end. The last one turns green once the
                        // wardrobe is unlocked.
                        Text("1 \u0434\u043d. \ud83d\udc31", fontSize = 11.sp, color = TextDarkGray)
                        Text("5 \u0434\u043d. \ud83d\ude3a", fontSize = 11.sp, color = TextDarkGray)
                        Text("10 \u0434\u043d. \ud83d\udc51 \u0413\u0430\u0440\u0434\u0435\u0440\u043e\u0431", fontSize = 11.sp, color = if (isWardrobeUnlocked) OnlineGreen else NeonYellow, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // --- Today's tasks ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF141414))
                    .border(1.dp, Color(0xFF262626), RoundedCornerShape(14.dp))
                    .padding(14.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0437\u0430 \u0441\u0435\u0433\u043e\u0434\u043d\u044f:",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = TextWhite
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("\u2022 \u0412\u044b:", fontSize = 13.sp, color = TextGray)
                        // Your side is compared against a fixed 2, and the suffix and colour
                        // switch at >= 2. So 1 shows "1 / 2" as pending, and 3 shows "3 / 2" as
                        // done.
                        Text(
                            text = "${chat.myMessagesToday} / 2 ${if (chat.myMessagesToday >= 2) "\u2705 \u0413\u043e\u0442\u043e\u0432\u043e" else "\u23f3 \u041d\u0443\u0436\u043d\u043e \u043d\u0430\u043f\u0438\u0441\u0430\u0442\u044c"}",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (chat.myMessagesToday >= 2) OnlineGreen else NeonYellow
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("\u2022 \u0421\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a:", fontSize = 13.sp, color = TextGray)
                        // Same threshold of 2 for the other side; the unfinished colour here is
                        // white rather than yellow.
                        Text(
                            text = "${chat.theirMessagesToday} / 2 ${if (chat.theirMessagesToday >= 2) "\u2705 \u0413\u043e\u0442\u043e\u0432\u043e" else "\u23f3 \u0416\u0434\u0435\u043c \u043e\u0442\u0432\u0435\u0442"}",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (chat.theirMessagesToday >= 2) OnlineGreen else TextWhite
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // MonthlyTasksCard takes no chat data, so every chat shows the same WEEKLY_TASKS.
            MonthlyTasksCard()

            Spacer(modifier = Modifier.height(18.dp))

            // --- Paper Doll Wardrobe Editor ---
            Text(
                text = "\ud83e\udde5 \u0413\u0430\u0440\u0434\u0435\u0440\u043e\u0431 \u041a\u043e\u0442\u0438\u043a\u0430 \u0411\u0443\u0441\u0438",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = NeonYellow,
                modifier = Modifier.align(Alignment.Start)
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Locked branch, shown while streakDays < 10. The editor below and the worn items
            // above use the same flag, so unlocking swaps both at once.
            if (!isWardrobeUnlocked) {
                // Locked wardrobe box
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF111111))
                        .border(1.dp, Color(0xFF292929), RoundedCornerShape(16.dp))
                        .padding(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(text = "\ud83d\udd12", fontSize = 36.sp)
                        Text(
                            text = "\u0413\u0430\u0440\u0434\u0435\u0440\u043e\u0431 \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u043d\u0430 10-\u0439 \u0434\u0435\u043d\u044c \u0441\u0435\u0440\u0438\u0438!",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = TextWhite,
                            textAlign = TextAlign.Center
                        )
                        // Here streakDays is below 10, so 10 - streakDays is at least 1. For
                        // example, 7 days gives 3, and getDaysString(3) picks the 2..4 form.
                        Text(
                            text = "\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u0449\u0430\u0442\u044c\u0441\u044f \u0435\u0449\u0435 ${10 - streakDays} ${getDaysString(10 - streakDays)}. \u0422\u043e\u0433\u0434\u0430 \u0432\u044b \u0441\u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0434\u0435\u0432\u0430\u0442\u044c \u043d\u0430 \u0411\u0443\u0441\u044e \u0441\u043c\u043e\u043a\u0438\u043d\u0433, \u043a\u043e\u0440\u043e\u043d\u0443, \u043e\u0447\u043a\u0438 \u0438 \u043a\u0440\u0443\u0442\u044b\u0435 \u043a\u0435\u043f\u043a\u0438!",
                            fontSize = 12.5.sp,
                            color = TextGray,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // Interactive paper-doll selection matrix
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF111111))
                        .border(1.2.dp, NeonYellow.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The four rows below repeat WardrobeSheet's write-then-save order. This
                    // editor saves through prefs, the file named from chat.id, while the sheet
                    // opens its file from selectedChatId.
                    Text(
                        text = "\ud83d\udc51 \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u0430\u0440\u044f\u0434 \u0434\u043b\u044f \u0432\u0430\u0448\u0435\u0433\u043e \u043a\u043e\u0442\u0438\u043a\u0430:",
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Medium,
                        color = TextWhite
                    )

                    // 1. Head Hats row
                    WardrobeCategoryRow(
                        categoryName = "\u0413\u043e\u043b\u043e\u0432\u043d\u043e\u0439 \u0443\u0431\u043e\u0440",
                        items = HATS,
                        selectedId = selectedHat.value,
                        onSelect = {
                            selectedHat.value = it
                            saveWardrobe(prefs, selectedHat, selectedGlasses, selectedClothes, selectedAccessory)
                        }
                    )

                    // 2. Glasses row
                    WardrobeCategoryRow(
                        categoryName = "\u041e\u0447\u043a\u0438 \u0438 \u0432\u0437\u0433\u043b\u044f\u0434",
                        items = GLASSES,
                        selectedId = selectedGlasses.value,
                        onSelect = {
                            selectedGlasses.value = it
                            saveWardrobe(prefs, selectedHat, selectedGlasses, selectedClothes, selectedAccessory)
                        }
                    )

                    // 3. Clothes row
                    WardrobeCategoryRow(
                        categoryName = "\u041e\u0434\u0435\u0436\u0434\u0430 \u0438 \u043a\u043e\u0441\u0442\u044e\u043c\u044b",
                        items = CLOTHES,
                        selectedId = selectedClothes.value,
                        onSelect = {
                            selectedClothes.value = it
                            saveWardrobe(prefs, selectedHat, selectedGlasses, selectedClothes, selectedAccessory)
                        }
                    )

                    // 4. Accessories row
                    WardrobeCategoryRow(
                        categoryName = "\u0410\u043a\u0441\u0435\u0441\u0441\u0443\u0430\u0440\u044b",
                        items = ACCESSORIES,
                        selectedId = selectedAccessory.value,
                        onSelect = {
                            selectedAccessory.value = it
                            saveWardrobe(prefs, selectedHat, selectedGlasses, selectedClothes, selectedAccessory)
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Send streak invite
            Button(
                onClick = onSendStreakInvite,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NeonYellow)
            ) {
                Text("üî• –û—Ç–ø—Ä–∞–≤–∏—Ç—å –ø—Ä–∏–≥–ª–∞—à–µ–Ω–∏–µ")
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }
    // Both sheets are emitted after Scaffold, outside its content, and appear as modal overlays.
    // Each dismiss clears only its own flag.
    if (showAchievements) AchievementsSheet(viewModel, onDismiss = { showAchievements = false })
    // listOf is rebuilt on each recomposition but holds the same four state objects, in the hat,
    // glasses, clothes, accessory order WardrobeSheet destructures by position.
    if (showWardrobe) WardrobeSheet(viewModel, onDismiss = { showWardrobe = false }, outfit = listOf(selectedHat, selectedGlasses, selectedClothes, selectedAccessory))
}

/**
 * Horizontal picker for one catalog. A tile is highlighted when its id equals selectedId, so an id
 * missing from items highlights nothing. Tiles are 70 dp wide, and the row scrolls with a scroll
 * state remembered per row when they overflow.
 */
@Composable
private fun WardrobeCategoryRow(
    categoryName: String,
    items: List<WardrobeItem>,
    selectedId: String,
    onSelect: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = categoryName,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            color = TextGray
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items.forEach { item ->
                val isSelected = selectedId == item.id
                // Modifier order shapes the tile. clip comes before background and border, so both
                // are rounded and the ripple is clipped too. clickable comes before padding, so
                // the 8 dp padding is part of the tap area.
                Box(
                    modifier = Modifier
                        .width(70.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) NeonYellow.copy(alpha = 0.18f) else OledBlack)
                        .border(
                            width = if (isSelected) 1.5.dp else 1.dp,
                            color = if (isSelected) NeonYellow else Color(0xFF2A2A39),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .clickable { onSelect(item.id) }
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = item.icon,
                            fontSize = 22.sp
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // Names at 8.5 sp in a 70 dp tile are capped at two lines; anything longer
                        // is cut off.
                        Text(
                            text = item.name,
                            fontSize = 8.5.sp,
                            color = if (isSelected) NeonYellow else TextWhite,
                            textAlign = TextAlign.Center,
                            maxLines = 2
                        )
                    }
                }
            }
        }
    }
}

private fun readSelectedHat(selectedHat: MutableState<String>) = selectedHat.value

private fun writeSelectedHat(selectedHat: MutableState<String>, value: String) { selectedHat.value = value }

private fun readSelectedGlasses(selectedGlasses: MutableState<String>) = selectedGlasses.value

private fun writeSelectedGlasses(selectedGlasses: MutableState<String>, value: String) { selectedGlasses.value = value }

private fun readSelectedClothes(selectedClothes: MutableState<String>) = selectedClothes.value

private fun writeSelectedClothes(selectedClothes: MutableState<String>, value: String) { selectedClothes.value = value }

private fun readSelectedAccessory(selectedAccessory: MutableState<String>) = selectedAccessory.value

private fun writeSelectedAccessory(selectedAccessory: MutableState<String>, value: String) { selectedAccessory.value = value }

private fun readPulseScale(pulseScale: androidx.compose.runtime.State<Float>) = pulseScale.value

/**
 * Writes all four keys in one editor transaction, so after any pick the file holds a complete
 * outfit. apply updates the in-memory preferences at once and writes to disk in the background,
 * returning no result to check.
 */
private fun saveWardrobe(
    prefs: SharedPreferences,
    selectedHat: MutableState<String>,
    selectedGlasses: MutableState<String>,
    selectedClothes: MutableState<String>,
    selectedAccessory: MutableState<String>
) {
    prefs.edit()
        .putString("hat", selectedHat.value)
        .putString("glasses", selectedGlasses.value)
        .putString("clothes", selectedClothes.value)
        .putString("accessory", selectedAccessory.value)
        .apply()
}

// Picks the Russian plural form of "day" for the given count.
private fun getDaysString(days: Int): String {
    // Kotlin's % keeps the dividend's sign, so a negative count gives negative digits that match
    // no range and falls to the last branch. For example, -1 gives the plural form.
    val lastDigit = days % 10
    val lastTwoDigits = days % 100

    // Examples: 1 and 21 take the singular form; 2 and 34 take the 2..4 form; 0, 5, 11, 14 and 111
    // take the plural form.
    return when {
        // This test must come first. Otherwise 11 would match lastDigit == 1 and 12 to 14 would
        // match 2..4.
        lastTwoDigits in 11..19 -> "дней"
        lastDigit == 1 -> "день"
        lastDigit in 2..4 -> "дня"
        else -> "дней"
    }
}

// The top bar's status line: ChatEntity keeps the shown last-seen text and the online flag.
private val ChatEntity.statusText get() = lastSeenTime
/**
 * Yields ONLINE when isOnline is true and null otherwise; null fails both colour comparisons in
 * the top bar.
 */
private val ChatEntity.statusState get() = if (isOnline) StatusState.ONLINE else null
