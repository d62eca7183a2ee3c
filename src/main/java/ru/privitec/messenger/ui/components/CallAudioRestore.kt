/*
 * Disposal result for a call effect that puts back the saved audio mode, speakerphone and mute
 * flags, then signals the end of an audio call when both a chat and a socket service were given.
 */
package ru.privitec.messenger.ui.components

import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.network.PrivitecSocketService

class CallAudioRestore(
    private val audioManager: AudioManager,
    private val originalMode: Int,
    private val originalSpeaker: Boolean,
    private val originalMute: Boolean,
    private val chat: ChatEntity?,
    private val socketService: PrivitecSocketService?,
) : DisposableEffectResult {
    /**
     * Restoring comes first and its exceptions are swallowed, so a failing setter skips the
     * remaining setters but never the end-of-call signals.
     */
    override fun dispose() {
        try {
            audioManager.mode = originalMode
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = originalSpeaker
            audioManager.isMicrophoneMute = originalMute
        } catch (e: Exception) {}

        if (chat != null && socketService != null) {
            socketService.emitCallSignal(chat.id, "audio", "end")
            socketService.respondToCall(chat.id, "ended")
        }
    }
}
