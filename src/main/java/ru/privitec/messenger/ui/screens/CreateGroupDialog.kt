/*
 * Shows a dialog for creating a group chat. The user names the group and picks members from a list
 * that merges the account's existing personal chats with server search results for the typed
 * query. Row clicks toggle member ids in a selection list. The confirm button sends the trimmed
 * name and the selected ids to createGroup and waits for its callback. A busy flag disables the
 * button while that request is pending.
 */
package ru.privitec.messenger.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/**
 * Новая группа: название и участники — из личных чатов аккаунта и из поиска пользователей на сервере.
 * Создаёт через createGroup и отдаёт созданную группу в onCreated.
 */
@Composable
fun CreateGroupDialog(viewModel: MessengerViewModel, onDismiss: () -> Unit, onCreated: (ChatEntity) -> Unit) {
    val context = LocalContext.current
    val chats by viewModel.chats.collectAsState()
    // The profile may still be null. In that case the self-filter below matches nothing, so the
    // user's own entry is not excluded.
    val me by viewModel.userProfile.collectAsState()
    val name = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val found = remember { mutableStateOf<List<ChatEntity>>(emptyList()) }
    // Holds chat ids rather than entities. It is a snapshot state list, so the checkboxes and the
    // confirm button's enabled state recompose when it changes.
    val selected = remember { mutableStateListOf<String>() }
    val busy = remember { mutableStateOf(false) }
    // Keyed on the query, so each edit cancels the running search and starts a new one. Any thrown
    // error leaves an empty result list.
    LaunchedEffect(query.value) {
        found.value = runCatching { viewModel.repository.apiClient.searchUsers(query.value) }.getOrDefault(emptyList())
    }
    // Личный чат называется id собеседника; группы, «Избранное» и сам пользователь не предлагаются
    val people = (chats.filter { it.phone != "Группа" && !it.id.startsWith("saved") } + found.value)
        .filter { it.id != me?.id }.distinctBy { it.id }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новая группа") },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Название группы") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(query.value, { query.value = it }, placeholder = { Text("Поиск пользователей") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    // Keys are unique only because of distinctBy above, and LazyColumn rejects
                    // duplicate keys. Since local chats come first in the merged list, distinctBy
                    // keeps a chat entry over a search hit with the same id.
                    items(people, key = { it.id }) { person ->
                        Row(
                            Modifier.fillMaxWidth().clickable { if (!selected.remove(person.id)) selected.add(person.id) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With a null handler the checkbox only displays the state. The row's
                            // clickable does the toggling: remove returns false when the id is
                            // absent, and then the id is added.
                            Checkbox(checked = person.id in selected, onCheckedChange = null)
                            Text(person.name)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && name.value.isNotBlank() && selected.isNotEmpty(),
                onClick = {
                    busy.value = true
                    viewModel.createGroup(name.value.trim(), selected.toList()) { group, error ->
                        busy.value = false
                        // The dialog stays open on failure, so the user can retry with the same
                        // name and selection.
                        if (group != null) onCreated(group)
                        else Toast.makeText(context, error ?: "Не удалось создать группу", Toast.LENGTH_SHORT).show()
                    }
                }
            ) { Text(if (busy.value) "Создание..." else "Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
