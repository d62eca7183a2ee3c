/*
 * Forwards each emitted user's id, or null when there is no user, to the wrapped string collector.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.UserEntity

internal class SecondUserIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<UserEntity?> {
    override suspend fun emit(value: UserEntity?) {
        collector.emit(value?.id)
    }
}
