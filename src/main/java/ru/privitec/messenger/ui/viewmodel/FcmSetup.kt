package ru.privitec.messenger.ui.viewmodel

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import ru.privitec.messenger.PrivitecApplication

/**
 * Registers this device's FCM token on the server for the signed-in user.
 * Blocks until Firebase answers, so call it off the main thread; without a FirebaseApp it throws.
 */
object FcmSetup {
    suspend fun syncCurrentToken(context: Context, userId: String) {
        val token = Tasks.await(FirebaseMessaging.getInstance().token)
        (context.applicationContext as PrivitecApplication).repository.apiClient.saveFcmToken(userId, token)
    }
}
