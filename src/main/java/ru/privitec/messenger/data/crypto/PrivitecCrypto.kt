package ru.privitec.messenger.data.crypto

import java.security.MessageDigest

/**
 * Message hashing. Messages go to the server as plain text, so decryptMessage hands back what it is given.
 */
object PrivitecCrypto {
    fun generateMessageHash(chatId: String, text: String, time: String): String =
        MessageDigest.getInstance("SHA-256").digest("$chatId:$text:$time".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun decryptMessage(content: String, chatId: String): String = content
}
