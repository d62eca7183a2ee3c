/*
 * Two dialogs for stories: one picks who may see them and one lists who viewed them, plus a helper
 * that turns an audience code into a label. Each dialog makes its own client and loads data in a
 * LaunchedEffect keyed on an id and a retry counter. A null result counts as a failure, and a
 * retry button bumps the counter to rerun the load. The picker keeps the chosen audience and
 * selected ids in local state, trims the selection to the loaded people, and passes both to the
 * caller's onSave.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.network.PrivitecApiClient

/**
 * Any code other than ONLY_ME or SELECTED, including CONTACTS or an unknown string, gets the
 * all-contacts label. Count is used only for SELECTED, so ("SELECTED", 3) ends in "· 3".
 */
fun storyAudienceLabel(audience: String, count: Int = 0): String = when (audience) {
    "ONLY_ME" -> "Только я"
    "SELECTED" -> "Выбранные люди · $count"
    else -> "Все контакты"
}

/** Диалог «Кто видит мои истории». */
@Composable
fun StoryAudiencePicker(
    userId: String,
    initialAudience: String,
    initialIds: List<String>,
    onDismiss: () -> Unit,
    /** Сохранить. Возвращает true при успехе (диалог закрывается), иначе показывает ошибку. */
    onSave: suspend (audience: String, ids: List<String>) -> Boolean,
) {
    // Remembered so the dialog keeps one client across recompositions.
    val api = remember { PrivitecApiClient() }
    val scope = rememberCoroutineScope()
    var audience by remember { mutableStateOf(initialAudience) }
    // A set makes membership checks and toggles work per id, and duplicate ids in initialIds
    // collapse into one.
    var selected by remember { mutableStateOf(initialIds.toSet()) }
    var people by remember { mutableStateOf<List<PrivitecApiClient.StoryPerson>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key, so incrementing it restarts the load.
    var retry by remember { mutableIntStateOf(0) }
    // Reruns when userId changes or retry is bumped, and the run in progress is cancelled.
    LaunchedEffect(userId, retry) {
        loading = true; error = null
        val opts = api.storyAudienceOptions(userId)
        people = opts
        // On success the selection is narrowed to the ids that were loaded: initial {a,b,c} with
        // options a and c gives {a,c}. On failure the selection stays as it was and people becomes
        // null.
        if (opts == null) error = "Не удалось загрузить контакты"
        else selected = selected.intersect(opts.map { it.id }.toSet())
        loading = false
    }
    // For CONTACTS or ONLY_ME, saving is allowed even while loading or after a failed load.
    // SELECTED needs a finished load, a list and at least one chosen person.
    val canSave = !saving && (audience != "SELECTED" || (!loading && people != null && selected.isNotEmpty()))
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // Ids are sent only for SELECTED. Other audiences send an empty list, but
                        // the selection stays in state in case the user switches back.
                        val ok = onSave(audience, if (audience == "SELECTED") selected.toList() else emptyList())
                        saving = false
                        // If saving fails, the dialog stays open with the error shown. The retry
                        // button under it reloads contacts and does not save again.
                        if (ok) onDismiss() else error = "Не удалось сохранить"
                    }
                },
                enabled = canSave,
            ) { Text(if (saving) "Сохранение..." else "Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("Отмена") } },
        title = { Text("Кто видит мои истории") },
        text = {
            Column {
                Text("Настройка применяется к этой истории.", fontSize = 12.sp)
                // Each row holds an audience code and its label, and both the row and its radio
                // button set that code.
                listOf("CONTACTS" to "Все контакты", "SELECTED" to "Выбранные люди", "ONLY_ME" to "Только я").forEach { (v, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !saving) { audience = v },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = audience == v, onClick = { audience = v }, enabled = !saving)
                        Text(label)
                    }
                }
                if (audience == "SELECTED") {
                    // The spinner shows while loading, and the hint shows only when a loaded list
                    // is empty. When people is null, the list below draws nothing.
                    if (loading) CircularProgressIndicator(modifier = Modifier.padding(12.dp))
                    else if (people != null && people!!.isEmpty()) {
                        Text("Пока нет контактов. Начните переписку или подпишитесь на человека.")
                    }
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                        // Keyed by id so rows keep their identity when the list changes.
                        items(people ?: emptyList(), key = { it.id }) { p ->
                            val checked = p.id in selected
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable(enabled = !saving) { selected = if (checked) selected - p.id else selected + p.id },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null onCheckedChange leaves the checkbox for display only, and
                                // the row's click does the toggling.
                                Checkbox(checked = checked, onCheckedChange = null, enabled = !saving)
                                AvatarWithGlow(p.name, size = 34f, modifier = Modifier.padding(end = 8.dp), imageUrl = p.avatarUrl)
                                Text(p.name, maxLines = 1)
                            }
                        }
                    }
                }
                // Load and save errors share this slot and show whatever audience is chosen.
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { retry++ }, enabled = !saving) { Text("Повторить") }
                }
            }
        },
    )
}

/** Диалог «Просмотрели». */
@Composable
fun StoryViewersDialog(storyId: String, userId: String, onDismiss: () -> Unit) {
    val api = remember { PrivitecApiClient() }
    // Keyed on storyId so a new story resets the list and the loading flag.
    var viewers by remember(storyId) { mutableStateOf<List<PrivitecApiClient.StoryPerson>?>(null) }
    var loading by remember(storyId) { mutableStateOf(true) }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(storyId, retry) {
        loading = true
        // A null result is treated as a failed load.
        viewers = api.storyViewers(storyId, userId)
        loading = false
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Просмотрели" + (viewers?.let { " · ${it.size}" } ?: "")) },
        text = {
            Column {
                // Order matters: loading is checked first, so null after that means failure. A
                // non-empty list matches no branch and shows only the rows below.
                when {
                    loading -> CircularProgressIndicator()
                    viewers == null -> {
                        Text("Не удалось загрузить просмотры")
                        TextButton(onClick = { retry++ }) { Text("Повторить") }
                    }
                    viewers!!.isEmpty() -> Text("Пока никто не посмотрел историю")
                }
                // Always drawn, and empty while viewers is null.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(viewers ?: emptyList(), key = { it.id }) { v ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            AvatarWithGlow(v.name, size = 40f, modifier = Modifier.padding(end = 8.dp), imageUrl = v.avatarUrl)
                            Text(v.name, maxLines = 1)
                        }
                    }
                }
            }
        },
    )
}
