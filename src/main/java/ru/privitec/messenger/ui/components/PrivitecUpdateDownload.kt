/*
 * Runs an update download and mirrors its outcome into caller-owned Compose state holders, passing
 * the primary and fallback APK URLs to UpdateManager.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.update.AppUpdateInfo
import ru.privitec.messenger.data.update.UpdateManager

/**
 * Progress values go straight into downloadProgress; success sets isCompleted before calling
 * onDismiss; failure clears isDownloading and stores the error text, leaving isCompleted
 * unchanged.
 */
internal suspend fun downloadAndInstallUpdate(
    context: Context,
    updateInfo: AppUpdateInfo,
    downloadProgress: MutableFloatState,
    onDismiss: () -> Unit,
    isCompleted: MutableState<Boolean>,
    isDownloading: MutableState<Boolean>,
    downloadError: MutableState<String>,
) {
    UpdateManager.downloadAndInstallApk(
        context = context,
        apkUrl = updateInfo.apkUrl,
        fallbackUrl = updateInfo.apkUrlFallback,
        onProgress = { progress ->
            downloadProgress.floatValue = progress
        },
        onComplete = {
            isCompleted.value = true
            onDismiss()
        },
        onError = { error ->
            isDownloading.value = false
            downloadError.value = error
        }
    )
}
