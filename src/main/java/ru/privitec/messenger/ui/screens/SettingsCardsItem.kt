/*
 * Builds the settings card for background messaging, notification testing, sound and vibration
 * inside a lazy list item. Each switch reads its current value from a MutableState supplied by the
 * caller. Each toggle handler writes the new value to that state before saving it under its own
 * SharedPreferences key, so the row redraws at once while the asynchronous apply() finishes later.
 * The push switch also starts or stops PrivitecPushService. The test row shows a local
 * notification and opens the system notification settings when that notification cannot be
 * displayed. Handlers are wrapped in remember so recompositions reuse them until their keys
 * change.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.privitec.messenger.data.service.PrivitecPushService

/**
 * Holds the preferences, the context and three switch states owned by the caller; the class only
 * reads and writes those states and creates none of its own.
 */
internal class SettingsCardsItem(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val pushServiceEnabled: MutableState<Boolean>,
    private val soundEnabled: MutableState<Boolean>,
    private val vibrateEnabled: MutableState<Boolean>
) {

    /**
     * Emits one SettingsCard with four rows separated by dividers, in the order push service, test
     * notification, sound, vibration.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SettingsCard {
            // Push / фоновая служба
            val onPushChange = remember(prefs, context) {
                { enabled: Boolean ->
                    pushServiceEnabled.value = enabled
                    // apply() queues the write without blocking the UI thread; the state is
                    // already updated above, so the switch flips even before the value reaches
                    // disk.
                    prefs.edit().putBoolean("push_service_enabled", enabled).apply()
                    // Turning on starts PrivitecPushService and turning off stops it, each
                    // followed by a short toast; the preference is saved first either way.
                    if (enabled) {
                        PrivitecPushService.startService(context)
                        Toast.makeText(context, "Фоновая служба запущена", Toast.LENGTH_SHORT).show()
                    } else {
                        PrivitecPushService.stopService(context)
                        Toast.makeText(context, "Фоновая служба остановлена", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            SettingsSwitchRow(
                icon = Icons.Default.CloudSync,
                title = "Фоновая служба сообщений",
                subtitle = "Получать уведомления, даже когда приложение закрыто и выгружено из шторки",
                checked = pushServiceEnabled.value,
                onCheckedChange = onPushChange
            )

            SettingsDivider()

            val onTest: () -> Unit = remember(context, this) {
                {
                    // showTestNotification reports whether the notification could be shown; false
                    // leads to the permission hint and the settings screen.
                    val displayed = PrivitecPushService.showTestNotification(context)
                    if (displayed) {
                        Toast.makeText(
                            context,
                            "Тест отправлен. Сверните PRIVITEC и проверьте шторку",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            "Разрешите уведомления PRIVITEC в настройках Android",
                            Toast.LENGTH_LONG
                        ).show()
                        // If no activity handles the app notification settings intent or
                        // startActivity throws, runCatching discards the failure and only the
                        // toast remains.
                        runCatching {
                            context.startActivity(
                                Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                            )
                        }
                    }
                }
            }
            SettingsActionRow(
                icon = Icons.Default.NotificationsActive,
                title = "Тест отображения уведомлений",
                subtitle = "Локальная проверка Android; не проверяет доставку push через Firebase",
                onClick = onTest
            )

            SettingsDivider()

            // Звук
            val onSoundChange = remember(prefs) {
                { enabled: Boolean ->
                    soundEnabled.value = enabled
                    // Only the state and the sound_enabled preference change here; unlike the push
                    // switch, no service is started or stopped.
                    prefs.edit().putBoolean("sound_enabled", enabled).apply()
                }
            }
            SettingsSwitchRow(
                icon = Icons.Default.VolumeUp,
                title = "Звук входящих сообщений",
                subtitle = "Воспроизводить системный сигнал при получении",
                checked = soundEnabled.value,
                onCheckedChange = onSoundChange
            )

            SettingsDivider()

            // Вибрация
            val onVibrateChange = remember(prefs) {
                { enabled: Boolean ->
                    vibrateEnabled.value = enabled
                    // Same order as the sound switch: state first, then the vibrate_enabled key.
                    prefs.edit().putBoolean("vibrate_enabled", enabled).apply()
                }
            }
            SettingsSwitchRow(
                icon = Icons.Default.Vibration,
                title = "Виброотклик",
                subtitle = "Вибрация при новом сообщении и звонке",
                checked = vibrateEnabled.value,
                onCheckedChange = onVibrateChange
            )
        }
    }
}
