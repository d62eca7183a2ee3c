/*
 * Starts an APK download through UpdateManager and mirrors its progress, success and failure into
 * the Compose state holders passed in by the caller. The fallback URL comes from the current
 * updateInfo, so an earlier update check decides whether one exists. isDownloading is only cleared
 * here and never set, so the caller must raise it before calling.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast

import ru.privitec.messenger.data.update.AppUpdateInfo
import ru.privitec.messenger.data.update.UpdateManager

internal suspend fun downloadAndInstallUpdate(
    context: Context,
    url: String,
    updateInfo: androidx.compose.runtime.MutableState<AppUpdateInfo?>,
    downloadProgress: androidx.compose.runtime.MutableFloatState,
    isDownloading: androidx.compose.runtime.MutableState<Boolean>,
    isDownloaded: androidx.compose.runtime.MutableState<Boolean>,
    downloadError: androidx.compose.runtime.MutableState<String?>
) {
    // When no update info has been fetched yet, this is null and null is passed as fallbackUrl.
    val fallbackUrl = updateInfo.value?.apkUrlFallback
    UpdateManager.downloadAndInstallApk(
        context = context,
        apkUrl = url,
        fallbackUrl = fallbackUrl,
        onProgress = { progress -> downloadProgress.floatValue = progress },
        onComplete = { onDownloadComplete(context, isDownloading, isDownloaded) },
        onError = { err ->
            isDownloading.value = false
            downloadError.value = err
        }
    )
}

/**
 * Clears the downloading flag, marks the download done and shows a short toast saying the
 * installer is starting.
 */
private fun onDownloadComplete(
    context: Context,
    isDownloading: androidx.compose.runtime.MutableState<Boolean>,
    isDownloaded: androidx.compose.runtime.MutableState<Boolean>
) {
    isDownloading.value = false
    isDownloaded.value = true
    Toast.makeText(context, "Загрузка завершена! Запуск установщика...", Toast.LENGTH_SHORT).show()
}
