package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The first entry in each list is the "none" choice marked ❌. The last argument repeats the list's
 * own category name, and later lists follow the same pattern.
 */
val HATS = listOf(
    WardrobeItem("none_hat", "Без шапки", "❌", "HATS"),
    WardrobeItem("crown", "Корона дружбы", "👑", "HATS"),
    WardrobeItem("cap", "Кепка PRIVITEC", "🧢", "HATS"),
    WardrobeItem("wizard", "Шляпа мага", "🧙", "HATS"),
    WardrobeItem("party", "Праздничный колпак", "🎉", "HATS")
)

val GLASSES = listOf(
    WardrobeItem("none_glasses", "Без очков", "❌", "GLASSES"),
    WardrobeItem("cool_shades", "Очки крутости", "🕶️", "GLASSES"),
    WardrobeItem("nerd", "Очки отличника", "👓", "GLASSES"),
    WardrobeItem("star_eyes", "Звездный взгляд", "🤩", "GLASSES")
)

val CLOTHES = listOf(
    WardrobeItem("none_clothes", "Без одежды", "❌", "CLOTHES"),
    WardrobeItem("tuxedo", "Смокинг", "👔", "CLOTHES"),
    WardrobeItem("scarf", "Теплый шарф", "🧣", "CLOTHES"),
    WardrobeItem("hoodie", "Неоновое худи", "🧥", "CLOTHES"),
    WardrobeItem("cape", "Плащ супергероя", "🦸", "CLOTHES")
)

val ACCESSORIES = listOf(
    WardrobeItem("none_acc", "Без аксессуара", "❌", "ACCESSORIES"),
    WardrobeItem("medal", "Золотая медаль", "🥇", "ACCESSORIES"),
    WardrobeItem("coffee", "Кофе брейк", "☕", "ACCESSORIES"),
    WardrobeItem("controller", "Геймпад", "🎮", "ACCESSORIES"),
    WardrobeItem("fire", "Вечный огонёк", "🔥", "ACCESSORIES")
)

/**
 * progress counts toward target. In the data below, isCompleted stays false while progress is
 * under target, e.g. 12 of 20.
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
 * Fixed task list with unique ids task1 to task3. Rewards run from 30 to 100 tokens.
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


@Composable
fun AchievementsSheet(
    viewModel: MessengerViewModel,
    onDismiss: () -> Unit
) {
    val userMe by viewModel.userMe

}

@Composable
fun WardrobeSheet(
    viewModel: MessengerViewModel,
    onDismiss: () -> Unit
) {

}

@Composable
fun MonthlyTasksCard(modifier: Modifier = Modifier) {
    // remember keeps the flag across recompositions but resets it when this card leaves the
    // composition.
    var showInfoDialog by remember { mutableStateOf(false) }
    // clickable is added to the caller's modifier, so tapping the card anywhere opens the info
    // dialog.
    MetallicCard(
        modifier = modifier.clickable { showInfoDialog = true }
    ) {
        Column(modifier = Modifier.padding(16.dp)) {

        }
    }

    // onDismissRequest (back press or outside tap) and the button both clear the flag, so the
    // dialog closes either way.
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
