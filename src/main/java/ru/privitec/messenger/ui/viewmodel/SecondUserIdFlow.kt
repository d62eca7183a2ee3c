/*
 * Turns a flow of optional users into a flow of their ids by collecting the source through
 * SecondUserIdCollector.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.UserEntity

internal class SecondUserIdFlow(
    private val source: Flow<UserEntity?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SecondUserIdCollector(collector))
    }
}
