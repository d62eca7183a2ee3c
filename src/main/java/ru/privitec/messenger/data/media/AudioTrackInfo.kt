package ru.privitec.messenger.data.media

/**
 * The track in the audio player. A null title or subtitle shows the player's defaults.
 */
data class AudioTrackInfo(
    val url: String,
    val title: String? = null,
    val subtitle: String? = null,
)
