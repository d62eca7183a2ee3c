/*
 * Stops ringing on disposal: it clears the shared playing flag, then stops and releases whatever
 * track the ref holds at that moment.
 */
package ru.privitec.messenger.ui.components

import android.media.AudioTrack
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class RingToneStop(
    private val isPlayingRings: Ref.BooleanRef,
    private val ringTrack: Ref.ObjectRef<AudioTrack?>,
) : DisposableEffectResult {
    override fun dispose() {
        isPlayingRings.element = false
        // If stop throws, release is skipped.
        try { ringTrack.element?.stop(); ringTrack.element?.release() } catch (e: Exception) {}
    }
}
