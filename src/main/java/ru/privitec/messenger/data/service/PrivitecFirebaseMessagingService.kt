/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed token is sent to the
 * application's repository on an IO coroutine, and a data message of type "new_message" is passed
 * to the repository as a notification request. Both paths return quietly when the application
 * object is not PrivitecApplication.
 */
package ru.privitec.messenger.data.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.privitec.messenger.PrivitecApplication

class PrivitecFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "FCM-токен обновлён")
        val app = application as? PrivitecApplication ?: return
        // Each new token gets a fresh coroutine scope. A failed registration is only logged and is
        // not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { app.repository.registerRefreshedFcmToken(token) }
                .onFailure { Log.w(TAG, "Не удалось зарегистрировать новый FCM-токен", it) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Any message whose type is not "new_message", including one with no type, is ignored.
        if (data["type"] != "new_message") return

        val chatId = data["chatId"].orEmpty()
        val title = message.notification?.title ?: data["title"] ?: "Новое сообщение"
        // A blank body in the data payload falls through to the fixed fallback text, but a
        // notification body is used as it is.
        val body = message.notification?.body
            ?: data["body"]?.takeIf { it.isNotBlank() }
            ?: "Откройте PRIVITEC, чтобы посмотреть сообщение"
        val app = application as? PrivitecApplication ?: return

        app.repository.dispatchIncomingNotification(
            chatId = chatId.ifBlank { "privitec_messages" },
            title = title,
            text = body,
            messageId = data["messageId"].orEmpty(),
            avatar = data["senderAvatar"]
        )
    }

    private companion object { const val TAG = "PrivitecFCM" }
}
