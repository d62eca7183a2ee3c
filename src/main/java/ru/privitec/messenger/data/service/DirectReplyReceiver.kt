package ru.privitec.messenger.data.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.R

class DirectReplyReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DirectReplyReceiver"
        const val KEY_TEXT_REPLY = "key_text_reply"
        const val EXTRA_CHAT_ID = "extra_chat_id"
        const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
        val replyText = remoteInput.getCharSequence(KEY_TEXT_REPLY)?.toString()?.trim() ?: return
        val chatId = intent.getStringExtra(EXTRA_CHAT_ID) ?: return
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)

        // A whitespace-only reply is trimmed to empty and dropped.
        if (replyText.isBlank()) return

        Log.d(TAG, "Получен быстрый ответ для чата $chatId: '$replyText'")

        // Any other Application type leaves repository null.
        val app = context.applicationContext as? PrivitecApplication
        val repository = app?.repository

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // 0 is the default when the extra is absent, and then the notification is left unchanged.
        // Posting under the same ID replaces the one with the reply field, and the new one
        // disappears after 3000 ms.
        if (notificationId != 0 && notificationManager != null) {
            // Обновляем уведомление, показывая, что ответ отправлен, и скрываем поле ввода
            val handledNotification = NotificationCompat.Builder(context, PrivitecPushService.CHANNEL_ID_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Отправлено")
                .setContentText(replyText)
                .setColor(0xFFFFE600.toInt()) // Солнечный цвет
                .setTimeoutAfter(3000)
                .build()
            notificationManager.notify(notificationId, handledNotification)
        }

        // The send runs on a new IO scope, so it continues after onReceive returns; goAsync keeps the
        // broadcast, and so the process, alive until it ends. Failures are only logged, and a null
        // repository skips the send without notice.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Отправляем сообщение в фоне
                repository?.sendMessage(chatId, replyText, repository.getUserProfile().first()?.name ?: "Я")
                Log.d(TAG, "Быстрый ответ успешно отправлен в репозиторий!")
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка отправки быстрого ответа: ${e.message}", e)
            } finally {
                pending?.finish()
            }
        }
    }
}
