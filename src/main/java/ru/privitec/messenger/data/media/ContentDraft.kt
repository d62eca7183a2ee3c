/*
 * Immutable record of one media draft and its optional audio track.
 */
package ru.privitec.messenger.data.media

data class ContentDraft(val file: String, val type: String, val caption: String,
    val music: String?, val audioStartMs: Long, val audioDurationMs: Long)
