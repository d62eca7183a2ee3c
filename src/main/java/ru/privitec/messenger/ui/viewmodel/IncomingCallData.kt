/*
 * Holds an incoming call's caller details, call type (default audio) and session id.
 */
package ru.privitec.messenger.ui.viewmodel

data class IncomingCallData(
    val callerId: String,
    val callerName: String,
    val callerAvatar: String,
    val callType: String = "audio",
    val sessionId: String = "",
)
