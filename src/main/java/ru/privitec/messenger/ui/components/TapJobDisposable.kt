/*
 * Wraps a coroutine job held in state so that disposing a Compose effect cancels it, and a null
 * job means nothing is pending.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/** Отменяет отложенный переход при удалении эффекта. */
internal class TapJobDisposable(private val tapJobState: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        readTapJob(tapJobState)?.cancel()
    }
}

internal fun readTapJob(tapJob: MutableState<Job?>): Job? = tapJob.value
