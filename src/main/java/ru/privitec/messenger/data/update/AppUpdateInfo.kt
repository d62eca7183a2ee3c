package ru.privitec.messenger.data.update

/**
 * Информация об обновлении приложения.
 *
 * @param versionCode Код новой версии
 * @param versionName Название новой версии
 * @param apkUrl URL для скачивания APK-файла
 * @param changelog Описание изменений
 * @param forceUpdate Принудительное обновление (не позволяет отложить)
 * @param isNewer true если доступна более новая версия
 * @param apkUrlFallback Резервный URL загрузки
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
    val forceUpdate: Boolean = false,
    val isNewer: Boolean = false,
    val apkUrlFallback: String? = null
)
