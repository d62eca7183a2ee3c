/*
 * Commits the edit dialog's draft fields into the group's displayed state and maps the closed flag
 * to "CLOSED" or "OPEN". It then shows a confirmation toast and closes the dialog.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

fun saveGroupSettings(
    editName: MutableState<String>,
    editDesc: MutableState<String>,
    editClosed: MutableState<Boolean>,
    groupNameState: MutableState<String>,
    groupDescState: MutableState<String>,
    groupPrivacy: MutableState<String>,
    showEditGroupDialog: MutableState<Boolean>,
    context: Context
) {
    groupNameState.value = editName.value
    groupDescState.value = editDesc.value
    groupPrivacy.value = if (editClosed.value) "CLOSED" else "OPEN"
    Toast.makeText(context, "Настройки группы обновлены!", Toast.LENGTH_SHORT).show()
    showEditGroupDialog.value = false
}
