package ru.privitec.messenger.ui.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Whether the app is visible, judged as the repository does: the process lifecycle is at least STARTED.
 */
object AppForeground {
    val isForeground: Boolean
        get() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
