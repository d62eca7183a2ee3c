/*
 * Holds one chat folder: its member ids, and the timestamps and flags that sync uses to track
 * local edits and deletions.
 */
package ru.privitec.messenger.data.folders

data class ChatFolder(
    val id: String,
    val name: String,
    val chatIds: List<String>,
    val updatedAt: Long = 0L,
    val position: Long = 0L,
    val dirty: Boolean = false,
    val deleted: Boolean = false,
)
