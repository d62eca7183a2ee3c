/*
 * Keeps each chat's wallpaper string in a Compose state map mirrored to a private
 * SharedPreferences file. init copies the stored entries in, and setWallpaper changes both stores.
 */
package ru.privitec.messenger.data.local

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf

/**
 * Локальное хранилище обоев чатов.
 * Хранит URI/путь к файлу обоев по chatId.
 */
object PrivitecWallpaperManager {
    /**
     * A snapshot state map makes composables that read a wallpaper recompose when it changes.
     */
    private val wallpapers = mutableStateMapOf<String, String>()

    fun init(context: Context) {
        val sp = context.getSharedPreferences("privitec_chat_wallpapers", Context.MODE_PRIVATE)
        for ((key, value) in sp.all) {
            // Values that are not strings, or are blank, are skipped.
            if (value is String && value.isNotBlank()) {
                wallpapers[key] = value
            }
        }
    }

    fun getWallpaper(chatId: String): String? = wallpapers[chatId]

    fun setWallpaper(context: Context, chatId: String, uri: String?) {
        val sp = context.getSharedPreferences("privitec_chat_wallpapers", Context.MODE_PRIVATE)
        // A null or blank uri removes the entry and never stores an empty value; apply writes to
        // disk in the background.
        if (uri.isNullOrBlank()) {
            wallpapers.remove(chatId)
            sp.edit().remove(chatId).apply()
        } else {
            wallpapers[chatId] = uri
            sp.edit().putString(chatId, uri).apply()
        }
    }
}
