/*
 * Pushes each chat value a flow emits, including null, into the view model's _activeChat state.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.ChatEntity

internal class ActiveChatCollector(private val model: MessengerViewModel) : FlowCollector<ChatEntity?> {
    override suspend fun emit(value: ChatEntity?) {
        model._activeChat.value = value
    }
}
