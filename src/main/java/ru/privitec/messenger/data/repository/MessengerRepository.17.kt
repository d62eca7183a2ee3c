package ru.privitec.messenger.data.repository

import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.UserEntity

class MessengerRepository(
    internal val chatDao: ChatDao,
    internal val scope: CoroutineScope
) {

    data class InAppNotification(
        val chatId: String?,
        val title: String,
        val text: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    companion object {
        fun isLegacyAccount(id: String): Boolean {
            return id == "93a6981e-6b95-43d6-8004-30691ffa2f37" ||
                   id == "user_account_second_id" ||
                   id == "me" ||
                   id.startsWith("demo_")
        }

        fun isLegacyUser(user: UserEntity): Boolean {
            return isLegacyAccount(user.id) ||
                   user.username.equals("@sample_owner", ignoreCase = true) ||
                   user.username.equals("@sample_second", ignoreCase = true) ||
                   user.login.equals("sample_owner", ignoreCase = true)
        }
    }

    /**
     * Looks up the saved-messages chat for this account first, then by id alone. An existing chat
     * is returned and is re-stamped or re-assigned to userId if needed. A new pinned chat is
     * created only when neither lookup finds one.
     */
    suspend fun getOrCreateSavedMessagesChat(userId: String): ChatEntity {
        val myChatId = "saved_$userId"
        // The id-only fallback can return a chat stored under another account. It is re-assigned
        // to userId below.
        var savedChat = chatDao.getChatByIdAndAccount(myChatId, userId) ?: chatDao.getChatById(myChatId)
        val pinNeverExpires = System.currentTimeMillis() + (24 * 60 * 60 * 1000L)
        
        if (savedChat != null) {
            // An updatedAt more than a day ahead of the clock is reset to now. The same write also
            // claims the chat for userId.
            if (savedChat.updatedAt > pinNeverExpires) {
                savedChat = savedChat.copy(accountUserId = userId, updatedAt = System.currentTimeMillis())
                chatDao.updateChat(savedChat)
            } else if (savedChat.accountUserId != userId) {
                savedChat = savedChat.copy(accountUserId = userId)
                chatDao.insertChat(savedChat)
            }
            return savedChat
        }

        // Создаем новый чат "Избранное", если его нет
        val currentTimeFormatted = getCurrentTimeFormatted()
        val currentTimeMillis = System.currentTimeMillis()
        val newChat = ChatEntity(
            id = myChatId,
            accountUserId = userId,
            title = "Избранное",
            username = "@saved",
            lastMessage = "Сохраненные сообщения, заметки и файлы \uD83D\uDCCC",
            lastMessagePreview = "Сохраняйте сюда любые файлы и заметки \uD83D\uDCCC",
            lastMessageTime = currentTimeFormatted,
            isPinned = true,
            statusText = "всегда под рукой",
            lastSeenText = "Избранное",
            updatedAt = currentTimeMillis
        )
        chatDao.insertChat(newChat)
        
        scope.launch {
        }
        
        return newChat
    }

    /**
     * Returns the path of a JPEG written to the cache dir, rotated per EXIF and shrunk to fit
     * maxDimension. On any failure, an unopenable stream or an undecodable image, it returns the
     * input unchanged.
     */
    fun compressImageFileIfNeeded(
        context: android.content.Context,
        inputUriOrPath: String,
        quality: Int = 82,
        maxDimension: Int = 1920
    ): String {
        return try {
            val uri = android.net.Uri.parse(inputUriOrPath)
            val stream = if (inputUriOrPath.startsWith("content://") || inputUriOrPath.startsWith("file://")) {
                context.contentResolver.openInputStream(uri)
            } else {
                java.io.FileInputStream(java.io.File(inputUriOrPath))
            } ?: return inputUriOrPath

            val source = stream.use { android.graphics.BitmapFactory.decodeStream(it) } ?: return inputUriOrPath

            // The stream is opened a second time because decodeStream has already consumed the
            // first one. Unreadable EXIF counts as ORIENTATION_NORMAL.
            val orientation = try {
                if (inputUriOrPath.startsWith("content://") || inputUriOrPath.startsWith("file://")) {
                    context.contentResolver.openInputStream(uri)?.use { streamStream ->
                        androidx.exifinterface.media.ExifInterface(streamStream).getAttributeInt(
                            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                        )
                    } ?: androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                } else {
                    java.io.FileInputStream(java.io.File(inputUriOrPath)).use { streamStream ->
                        androidx.exifinterface.media.ExifInterface(streamStream).getAttributeInt(
                            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                        )
                    }
                }
            } catch (_: Throwable) {
                androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
            }

            val matrix = android.graphics.Matrix()
            when (orientation) {
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                // Transpose is a 90° rotation followed by a horizontal mirror. Transverse uses
                // -90° with the same mirror.
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
            }

            val orientedBitmap = if (!matrix.isIdentity) {
                val oriented = android.graphics.Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.width,
                    source.height,
                    matrix,
                    true
                )
                // createBitmap may return the source instance. Recycling it would then destroy the
                // result.
                if (oriented !== source) {
                    source.recycle()
                }
                oriented
            } else {
                source
            }

            val srcWidth = orientedBitmap.width
            val srcHeight = orientedBitmap.height
            // Keeps the aspect ratio with the longer side capped. For example, 4000x3000 with
            // maxDimension 1920 gives scale 0.48 and a 1920x1440 result.
            val scale = if (srcWidth > maxDimension || srcHeight > maxDimension) {
                val s = maxDimension.toFloat() / max(srcWidth, srcHeight).toFloat()
                s
            } else {
                1f
            }

            val target = if (scale < 1f) {
                android.graphics.Bitmap.createScaledBitmap(
                    orientedBitmap,
                    (srcWidth * scale).toInt(),
                    (srcHeight * scale).toInt(),
                    true
                )
            } else {
                orientedBitmap
            }

            // The name is unique per millisecond. Two calls in the same millisecond write to the
            // same file.
            val outFile = java.io.File(context.cacheDir, "img_compressed_${System.currentTimeMillis()}.jpg")
            outFile.outputStream().use { out ->
                target.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 95), out)
            }

            if (target !== orientedBitmap) target.recycle()
            orientedBitmap.recycle()
            outFile.absolutePath
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Image compression fallback: ${e.message}")
            inputUriOrPath
        }
    }

    /**
     * Counts this message toward today's per-side totals. A day counts toward the streak only once
     * both sides have sent at least one message on it.
     */
    fun calculateUpdatedStreak(chat: ChatEntity, isSentByMe: Boolean): StreakUpdateResult {
        val sdfFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val today = sdfFormat.format(java.util.Date())
        
        // A blank lastStreakDate means no streak day has been recorded yet, so the counters are
        // not reset.
        val isNewDay = chat.lastStreakDate.isNotBlank() && chat.lastStreakDate != today
        var myMsgToday = if (isNewDay) 0 else chat.myMessagesToday
        var theirMsgToday = if (isNewDay) 0 else chat.theirMessagesToday
        
        if (isSentByMe) myMsgToday++ else theirMsgToday++
        
        val bothParticipatedToday = (myMsgToday >= 1) && (theirMsgToday >= 1)
        var newStreakDays = chat.streakDays
        var newStreakActive = chat.streakActive
        var newLastStreakDate = today
        
        if (chat.lastStreakDate.isBlank()) {
            if (bothParticipatedToday || newStreakActive) {
                newStreakDays = if (newStreakDays > 0) newStreakDays else 1
                newStreakActive = true
            }
        } else if (chat.lastStreakDate != today) {
            // Check if yesterday
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            try {
                val lastDate = sdf.parse(chat.lastStreakDate)!!
                val currDate = sdf.parse(today)!!
                // Both dates are parsed at local midnight, so whole days divide evenly. For
                // example, 2 days apart gives 172800000 ms and diffDays 2.
                val diffMillis = currDate.time - lastDate.time
                val diffDays = (diffMillis / (24 * 60 * 60 * 1000)).toInt()
                
                // With a gap of exactly one day the streak grows: 5 becomes 6, and 0 becomes 2. A
                // gap of zero or less leaves the streak unchanged.
                if (diffDays == 1) {
                    // Consecutive day
                    if (bothParticipatedToday) {
                        newStreakDays = if (newStreakDays <= 0) 2 else newStreakDays + 1
                        newStreakActive = true
                    }
                } else if (diffDays > 1) {
                    // Broken
                    if (bothParticipatedToday) {
                        newStreakDays = 1
                        newStreakActive = true
                    } else {
                        newStreakDays = 0
                        newStreakActive = false
                    }
                }
            } catch (e: Exception) {
                // If a stored date cannot be parsed, the message is treated as falling on a
                // consecutive day.
                if (bothParticipatedToday) {
                    newStreakDays = if (newStreakDays <= 0) 1 else newStreakDays + 1
                    newStreakActive = true
                }
            }
        } else {
            // Same day
            if (bothParticipatedToday && newStreakDays <= 0) {
                newStreakDays = 1
                newStreakActive = true
            }
        }
        
        // Don't update streak day date unless bothParticipatedToday
        if (!bothParticipatedToday) {
            // Without both sides taking part, the stored date is kept, so the next day is still
            // measured from the last counted day.
            newLastStreakDate = chat.lastStreakDate
        }
        
        return StreakUpdateResult(
            streakDays = newStreakDays,
            streakActive = newStreakActive,
            myMessagesToday = myMsgToday,
            theirMessagesToday = theirMsgToday,
            lastStreakDate = newLastStreakDate
        )
    }
}
