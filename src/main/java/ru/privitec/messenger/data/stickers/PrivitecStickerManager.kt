/*
 * Keeps a per-account list of custom stickers in a JSON file under the app's files directory and
 * publishes it through a StateFlow. The current account id picks which file getStickersFile
 * returns; setAccount and init reload the flow from that file. saveSticker copies local media into
 * a private "stickers" folder, then prepends the sticker to the list. deleteSticker removes a
 * sticker from the list. Both write the whole list back to disk before updating the flow, so a
 * failed write leaves the flow unchanged.
 */
package ru.privitec.messenger.data.stickers

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import ru.privitec.messenger.ui.components.PrivitecSticker

/**
 * Менеджер для управления пользовательскими стикерами (сохранение, загрузка, удаление на устройстве).
 * Хранит стикеры в JSON файле во внутреннем хранилище приложения.
 */
object PrivitecStickerManager {
    private const val TAG = "PrivitecStickerManager"
    private const val STICKERS_FILE = "custom_stickers.json"
    private val gson = Gson()

    /**
     * Only this object writes the list; each change replaces it with a new list, so collectors see
     * a fresh value on every save, delete or load.
     */
    private val _customStickers = MutableStateFlow<List<PrivitecSticker>>(emptyList())
    val customStickers: StateFlow<List<PrivitecSticker>> = _customStickers.asStateFlow()

    /**
     * Shared state that selects the JSON file; "default" maps to the legacy file name rather than
     * an account-specific one.
     */
    private var currentAccountId: String = "default"

    /**
     * Loads under whatever account is current, which is "default" until setAccount has switched
     * it.
     */
    fun init(context: Context) {
        loadStickers(context)
    }

    /**
     * A blank id counts as "default". The file is re-read only when the id actually changes, so
     * repeated calls with the same account keep the in-memory list.
     */
    fun setAccount(context: Context, accountId: String) {
        val safeId = if (accountId.isBlank()) "default" else accountId
        if (currentAccountId != safeId) {
            currentAccountId = safeId
            loadStickers(context)
        }
    }

    /**
     * For account "42" this yields custom_stickers_42.json; for "default" or a blank id it yields
     * the legacy custom_stickers.json.
     */
    private fun getStickersFile(context: Context): File {
        val fileName = if (currentAccountId != "default" && currentAccountId.isNotBlank()) {
            "custom_stickers_${currentAccountId}.json"
        } else {
            STICKERS_FILE
        }
        val accountFile = File(context.filesDir, fileName)
        
        // Если файл аккаунта еще не существует, попробуем скопировать старые стикеры (миграция)
        if (!accountFile.exists()) {
            val legacyFile = File(context.filesDir, STICKERS_FILE)
            if (legacyFile.exists()) {
                try {
                    // Runs only for an account file that does not yet exist, so an existing
                    // account file is never replaced by the legacy list. For the default account
                    // both names are the same, so nothing is copied.
                    legacyFile.copyTo(accountFile, overwrite = false)
                } catch (e: Exception) {
                    // Игнорируем, если не удалось скопировать
                }
            }
        }
        return accountFile
    }

    /**
     * A missing file clears the list. A read or parse error is only logged, so the flow keeps its
     * previous list, possibly the one of the previous account.
     */
    fun loadStickers(context: Context) {
        try {
            val file = getStickersFile(context)
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<List<PrivitecSticker>>() {}.type
                // Gson can return null for empty JSON text; that case becomes an empty list.
                val list: List<PrivitecSticker> = gson.fromJson(json, type) ?: emptyList()
                _customStickers.value = list
                Log.d(TAG, "Загружено ${list.size} сохраненных пользовательских стикеров для аккаунта $currentAccountId")
            } else {
                _customStickers.value = emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка загрузки стикеров: ${e.message}", e)
        }
    }

    /**
     * Returns the stored copy with a persistent previewUrl and isLocal set to true. On any outer
     * failure it returns the original sticker unchanged and leaves the list and file untouched.
     */
    suspend fun saveSticker(context: Context, originalSticker: PrivitecSticker): PrivitecSticker {
        return withContext(Dispatchers.IO) {
            try {
                // 1. Определяем постоянную директорию для хранения стикеров
                val stickersDir = File(context.filesDir, "stickers")
                if (!stickersDir.exists()) {
                    stickersDir.mkdirs()
                }

                // Создаем .nomedia чтобы медиа из этой папки не попадали в глобальную галерею устройства
                val noMediaFile = File(stickersDir, ".nomedia")
                if (!noMediaFile.exists()) {
                    try {
                        noMediaFile.createNewFile()
                    } catch (e: Exception) { }
                }

                // Stays as the incoming URL for http links, and also when the copy produces no
                // non-empty file.
                var persistentPath = originalSticker.previewUrl

                // 2. Генерируем уникальное имя файла и копируем данные, если это не http-ссылка
                if (!originalSticker.previewUrl.startsWith("http")) {
                    // First guess from the suffix only: "clip.MP4" gives mp4, while an unknown or
                    // missing suffix falls back to jpg.
                    var fileExt = when {
                        originalSticker.previewUrl.endsWith(".mp4", ignoreCase = true) -> "mp4"
                        originalSticker.previewUrl.endsWith(".gif", ignoreCase = true) -> "gif"
                        originalSticker.previewUrl.endsWith(".webp", ignoreCase = true) -> "webp"
                        originalSticker.previewUrl.endsWith(".png", ignoreCase = true) -> "png"
                        else -> "jpg"
                    }

                    // Если исходный путь это content:// URI, попробуем определить расширение через ContentResolver
                    if (originalSticker.previewUrl.startsWith("content://")) {
                        try {
                            val contentUri = Uri.parse(originalSticker.previewUrl)
                            val mimeType = context.contentResolver.getType(contentUri)
                            if (mimeType != null) {
                                // The MIME type can only upgrade the guess to gif, mp4 or webp;
                                // png and jpeg types keep the suffix-based value.
                                when {
                                    mimeType.contains("gif", ignoreCase = true) -> fileExt = "gif"
                                    mimeType.contains("video", ignoreCase = true) || mimeType.contains("mp4", ignoreCase = true) -> fileExt = "mp4"
                                    mimeType.contains("webp", ignoreCase = true) -> fileExt = "webp"
                                }
                            }
                        } catch (e: Exception) { }
                    }

                    // The name has no extension yet, because the final extension may still change
                    // after the header check below.
                    val tempFile = File(stickersDir, "temp_${System.currentTimeMillis()}")
                    try {
                        val uri = Uri.parse(originalSticker.previewUrl)
                        if (originalSticker.previewUrl.startsWith("content://")) {
                            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                                FileOutputStream(tempFile).use { outputStream ->
                                    inputStream.copyTo(outputStream)
                                }
                            }
                        } else {
                            val sourcePath = if (originalSticker.previewUrl.startsWith("file://")) {
                                uri.path ?: originalSticker.previewUrl.removePrefix("file://")
                            } else {
                                originalSticker.previewUrl
                            }
                            val sourceFile = File(sourcePath)
                            // Plain paths that don't exist on disk are tried once more as a URI
                            // through the ContentResolver, and errors from that attempt are
                            // ignored.
                            if (sourceFile.exists()) {
                                sourceFile.copyTo(tempFile, overwrite = true)
                            } else {
                                try {
                                    context.contentResolver.openInputStream(uri)?.use { inputStream ->
                                        FileOutputStream(tempFile).use { outputStream ->
                                            inputStream.copyTo(outputStream)
                                        }
                                    }
                                } catch (e: Exception) { }
                            }
                        }

                        // Проверяем, является ли сохранённый временный файл GIF по сигнатуре (Magic Bytes GIF89a / GIF87a)
                        if (tempFile.exists() && tempFile.length() >= 4) {
                            val header = ByteArray(4)
                            FileInputStream(tempFile).use { it.read(header) }
                            // 'G' = 0x47, 'I' = 0x49, 'F' = 0x46, '8' = 0x38
                            if (header[0] == 0x47.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() && header[3] == 0x38.toByte()) {
                                fileExt = "gif"
                            }
                        }

                        // A second timestamp is taken, so this name can differ from the temp
                        // file's number. Two saves in the same millisecond with the same extension
                        // would share one name.
                        val finalFile = File(stickersDir, "stk_${System.currentTimeMillis()}.$fileExt")
                        if (tempFile.exists()) {
                            val renamed = tempFile.renameTo(finalFile)
                            // If the rename fails, the temp file is copied and then deleted.
                            if (!renamed || !finalFile.exists()) {
                                tempFile.copyTo(finalFile, overwrite = true)
                                tempFile.delete()
                            }
                        }
                        
                        // An empty or missing result keeps the earlier path: the temp file if it
                        // alone has data, otherwise the original URL.
                        if (finalFile.exists() && finalFile.length() > 0) {
                            persistentPath = finalFile.absolutePath
                        } else if (tempFile.exists() && tempFile.length() > 0) {
                            persistentPath = tempFile.absolutePath
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Ошибка копирования стикера в постоянную память: ${e.message}")
                    }
                }

                val savedSticker = originalSticker.copy(
                    previewUrl = persistentPath,
                    isLocal = true
                )

                val current = _customStickers.value.toMutableList()
                // Удаляем если уже есть стикер с таким же ID (чтобы обновить)
                current.removeAll { it.id == savedSticker.id }
                current.add(0, savedSticker) // Добавляем в самое начало списка

                // Сохраняем в файл на диск
                val file = getStickersFile(context)
                // The disk write comes before the flow update so that a write error jumps to the
                // catch without publishing a list that was not stored.
                file.writeText(gson.toJson(current))
                _customStickers.value = current

                Log.d(TAG, "Стикер '${savedSticker.name}' успешно сохранён в коллекцию аккаунта $currentAccountId!")
                savedSticker
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка сохранения стикера: ${e.message}", e)
                originalSticker
            }
        }
    }

    /**
     * After a normal run the result is Unit, also when no sticker has that id; the catch branch
     * yields the value of the logging call instead.
     */
    suspend fun deleteSticker(context: Context, stickerId: String): Any {
        return withContext(Dispatchers.IO) {
            try {
                val current = _customStickers.value.toMutableList()
                val sticker = current.find { it.id == stickerId }
                if (sticker != null) {
                    current.remove(sticker)
                    val file = getStickersFile(context)
                    // Same order as in saveSticker: the file is written first, so a failed write
                    // leaves the flow as it was.
                    file.writeText(gson.toJson(current))
                    _customStickers.value = current

                    // Удаляем файл локально только если он находится внутри папки пользовательских стикеров
                    if (!sticker.previewUrl.startsWith("http")) {
                        val localFile = File(sticker.previewUrl)
                        // Only files whose parent directory is named "stickers" are deleted, so
                        // media that saveSticker left at an outside path or URL are not touched.
                        if (localFile.exists() && localFile.parentFile?.name == "stickers") {
                            localFile.delete()
                        }
                    }
                    Log.d(TAG, "Стикер $stickerId удален")
                }
                Unit
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка удаления стикера: ${e.message}", e)
            }
        }
    }
}
