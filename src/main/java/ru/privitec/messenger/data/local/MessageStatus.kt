package ru.privitec.messenger.data.local

/** Delivery state of a message; its name is stored in MessageEntity.status. */
enum class MessageStatus { SENT, DELIVERED, READ }
