/*
 * Draws one settings card inside a lazy list item, with two media switches and one row that asks
 * for a cache-clearing dialog. Each switch first writes its new value into a MutableState owned by
 * the caller, so the card recomposes, and then saves the value to SharedPreferences with apply().
 */
package ru.privitec.messenger.ui.screens

import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MediaCardItem(
private val prefs: SharedPreferences,
private val autoDownloadMedia: MutableState<Boolean>,
private val highQualityAudio: MutableState<Boolean>,
private val showCacheDialog: MutableState<Boolean>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Item() {
        SettingsCard {
            // Saved under "auto_download_media". Any code that reads this setting back must use
            // the same key string.
            SettingsSwitchRow(
                title = "Автозагрузка медиа",
                subtitle = "Автоматически сохранять полученные фото и аудио",
                icon = Icons.Default.Download,
                checked = autoDownloadMedia.value,
                onCheckedChange = { autoDownloadMedia.value = it; prefs.edit().putBoolean("auto_download_media", it).apply() }
            )
            SettingsDivider()
            SettingsSwitchRow(
                title = "Высокое качество голосовых сообщений",
                subtitle = "Битрейт AAC 128 kbps с шумоподавлением",
                icon = Icons.Default.Mic,
                checked = highQualityAudio.value,
                onCheckedChange = { highQualityAudio.value = it; prefs.edit().putBoolean("high_quality_audio", it).apply() }
            )
            SettingsDivider()
            // Nothing is cleared here. Tapping only sets showCacheDialog to true, and this item
            // never resets the flag to false.
            SettingsActionRow(
                title = "Очистить кэш медиафайлов",
                subtitle = "Освободить место во внутренней памяти устройства",
                icon = Icons.Default.CleaningServices,
                onClick = { showCacheDialog.value = true }
            )
        }
    }
}
