/*
 * Resets the shared isSaving flag to false once a save ends.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState

fun finishSaving(isSaving: MutableState<Boolean>) {
    isSaving.value = false
}
