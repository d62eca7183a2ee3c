/*
 * Releases two optional ExoPlayer instances when a Compose effect ends, then clears both state
 * holders that expose them, so later reads see null.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayersDisposable(
    private val player: ExoPlayer?,
    private val music: ExoPlayer?,
    private val videoPlayerState: MutableState<ExoPlayer?>,
    private val musicPlayerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Null players are skipped, and a released player must not be used again.
        player?.release()
        music?.release()
        setVideoPlayer(videoPlayerState, null)
        setMusicPlayer(musicPlayerState, null)
    }
}

internal fun setVideoPlayer(state: MutableState<ExoPlayer?>, player: ExoPlayer?) { state.value = player }
internal fun setMusicPlayer(state: MutableState<ExoPlayer?>, player: ExoPlayer?) { state.value = player }
