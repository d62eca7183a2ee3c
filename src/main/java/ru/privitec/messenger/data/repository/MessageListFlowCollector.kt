/*
 * Drops repeated messages from each emitted list and keeps the first message for each key.
 */
package ru.privitec.messenger.data.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.MessageEntity

internal class MessageListFlowCollector(
    private val collector: FlowCollector<List<MessageEntity>>
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(rawList: List<MessageEntity>) {
        val seenKeys = HashSet<String>()
        val filtered = rawList.filter { msg ->
            val key = when {
                !msg.sha256Hash.isNullOrBlank() -> msg.sha256Hash!!
                msg.mediaType != "TEXT" -> "local_media_${msg.id}"
                else -> {
                    // Unhashed text messages match when sender, trimmed text and a 4-second bucket
                    // agree; 8000 and 11999 ms both fall in bucket 2.
                    val timeBucket = msg.createdAtMs / 4000L
                    "${msg.senderId}_${msg.text.trim()}_${msg.mediaType}_$timeBucket"
                }
            }
            // add returns false for a key already seen, which filters out the later copy.
            seenKeys.add(key)
        }
        collector.emit(filtered)
    }
}
