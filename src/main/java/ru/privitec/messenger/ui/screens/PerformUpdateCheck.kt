/*
 * Runs one update check through UpdateManager and reports it through Compose state: a busy flag, a
 * status line, the cleared download error and the fetched info. Each outcome writes its own
 * message: newer version found, already up to date, server unreachable (null result) or an
 * exception's text. The finally block clears the busy flag on every path, including cancellation.
 */
package ru.privitec.messenger.ui.screens

import kotlin.coroutines.cancellation.CancellationException
import android.content.Context

import ru.privitec.messenger.data.update.AppUpdateInfo
import ru.privitec.messenger.data.update.UpdateManager

internal suspend fun performUpdateCheck(
    context: Context,
    currentVersionName: String,
    isChecking: androidx.compose.runtime.MutableState<Boolean>,
    checkStatusMessage: androidx.compose.runtime.MutableState<String>,
    downloadError: androidx.compose.runtime.MutableState<String?>,
    updateInfo: androidx.compose.runtime.MutableState<AppUpdateInfo?>
) {
    isChecking.value = true
    checkStatusMessage.value = "Связь с сервером обновлений 203.0.113.10..."
    downloadError.value = null
    try {
        val remote = UpdateManager.fetchLatestUpdateInfo(context)
        // Stored even when null, so a failed check replaces any earlier result.
        updateInfo.value = remote
        if (remote != null) {
            if (remote.isNewer) {
                checkStatusMessage.value = "⚡ Найдена новая версия: v${remote.versionName}!"
            } else {
                checkStatusMessage.value = "✅ У вас установлена самая свежая версия PRIVITEC (v${currentVersionName})!"
            }
        } else {
            checkStatusMessage.value = "⚠️ Не удалось связаться с сервером обновлений."
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        checkStatusMessage.value = "Ошибка проверки: ${e.message}"
    } finally {
        isChecking.value = false
    }
}
