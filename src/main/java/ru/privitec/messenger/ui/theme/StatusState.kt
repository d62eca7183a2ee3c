package ru.privitec.messenger.ui.theme

/**
 * What a chat row's status line shows; ONLINE and STREAK are drawn in the online colour.
 */
enum class StatusState { ONLINE, STREAK }
