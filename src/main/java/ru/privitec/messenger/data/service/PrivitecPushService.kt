/*
 * Keeps a foreground service running to hold the server connection, and posts chat notifications
 * that have an inline reply action. onCreate registers the channels, calls startForeground with a
 * silent ongoing notification, and takes a partial wake lock with a timeout. Each start command
 * asks the application's repository to reconnect the socket. onDestroy releases the lock and
 * starts the service again when the "push_service_enabled" preference is true. The companion
 * functions start and stop the service, post incoming-message and test notifications, and create
 * channels. Each of these creates the channels before posting, so that the channel IDs exist when
 * notify runs.
 */
package ru.privitec.messenger.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.R

/**
 * Фоновый сервис, поддерживающий связь с сервером в Foreground режиме.
 */
class PrivitecPushService : Service() {

    /**
     * Held from onCreate until onDestroy, or until the 10-minute timeout ends it. Nothing shown
     * renews it. It stays null when PowerManager is unavailable or creating the lock throws.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // The service channel must exist before startForeground, because the notification built
        // below is posted on CHANNEL_ID_SERVICE.
        createNotificationChannels(this)
        
        // Сразу переводим в Foreground режим
        startForeground(NOTIFICATION_ID_SERVICE, buildForegroundNotification())
        
        // Удерживаем процессор (WakeLock)
        try {
            // The safe cast leaves pm null if the service is missing, and wakeLock then stays
            // null. The timeout is 10 * 60 * 1000 = 600000 ms, after which the system releases the
            // lock on its own.
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Privitec::PushWakeLock")?.apply {
                acquire(10 * 60 * 1000L /* 10 мин */)
            }
        } catch (e: Exception) {
            // WakeLock недоступен
        }
        
        Log.d(TAG, "PrivitecPushService запущен в Foreground режиме")
    }

    /**
     * Tapping this notification opens MainActivity with FLAG_ACTIVITY_SINGLE_TOP, so an instance
     * already on top is reused instead of a new one being stacked. The request code is fixed at 0.
     */
    private fun buildForegroundNotification(): Notification {
        val pendingIntent = Intent(this, MainActivity::class.java).let { intent ->
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        return NotificationCompat.Builder(this, CHANNEL_ID_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("PRIVITEC")
            .setContentText("Служба онлайн-связи активна")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setColor(0xFFFFE600.toInt())
            .build()
    }

    /**
     * Binding is not supported, so the service only runs through startService or
     * startForegroundService calls.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start request, including a sticky restart where intent is null. The reconnect
     * is skipped when the application object is not a PrivitecApplication.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Делегируем переподключение сокета в Repository
        val app = application as? PrivitecApplication
        app?.repository?.reconnectSocketIfNeeded()
        
        // Возвращаем START_STICKY, чтобы система автоматически перезапустила сервис после его завершения
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The isHeld check avoids calling release on a lock that its timeout has already
            // freed.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (ignored: Exception) {}
        
        // Пытаемся немедленно перезапустить сам себя, если службу не выключили в настройках
        if (!getSharedPreferences("privitec_settings_prefs", Context.MODE_PRIVATE).getBoolean("push_service_enabled", false)) return
        val restartIntent = Intent(applicationContext, PrivitecPushService::class.java)
        try {
            startForegroundService(restartIntent)
        } catch (ignored: Exception) {}
    }

    companion object {
        private const val TAG = "PrivitecPushService"

        const val CHANNEL_ID_SERVICE = "privitec_service_channel"
        const val CHANNEL_ID_MESSAGES = "privitec_messages_channel"

        private const val NOTIFICATION_ID_SERVICE = 1001

        /**
         * Запустить фоновый сервис.
         */
        fun startService(context: Context) {
            // startForegroundService obliges the service to call startForeground shortly after
            // starting, and onCreate does that first thing. Any exception is logged and not
            // rethrown.
            val intent = Intent(context, PrivitecPushService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Не удалось запустить PrivitecPushService: ${e.message}")
            }
        }

        /**
         * Остановить фоновый сервис.
         */
        fun stopService(context: Context) {
            val intent = Intent(context, PrivitecPushService::class.java)
            try {
                // Stopping triggers onDestroy, which may start the service again if
                // push_service_enabled is true.
                context.stopService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Не удалось остановить PrivitecPushService: ${e.message}")
            }
        }

        /**
         * Показать системное уведомление о новом сообщении с возможностью прямого ответа.
         */
        fun showIncomingMessageNotification(
            context: Context,
            chatId: String,
            senderName: String,
            text: String,
            avatarUrl: String? = null
        ) {
            // Returns silently when there is no NotificationManager.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // Убеждаемся, что каналы существуют
            createNotificationChannels(context)

            val sharedPrefs = context.getSharedPreferences("privitec_settings_prefs", Context.MODE_PRIVATE)
            // Defaults to true. When it is false, nothing is posted, although the channels have
            // already been created.
            val systemEnabled = sharedPrefs.getBoolean("system_notifications", true)
            if (!systemEnabled) return

            val soundEnabled = sharedPrefs.getBoolean("sound_enabled", true)
            val vibrateEnabled = sharedPrefs.getBoolean("vibrate_enabled", true)
            // Yields one of four IDs, e.g. sound on and vibration off gives
            // "privitec_messages_s1_v0". The old channels stay registered when settings change.
            val channelId = "privitec_messages_s${if (soundEnabled) 1 else 0}_v${if (vibrateEnabled) 1 else 0}"

            // Всегда создаем/обновляем канал под текущие настройки звука/вибрации.
            // В Android 8+ настройки канала применяются после удаления старого канала,
            // поэтому подбираем новый ID канала для каждой комбинации sound/vibrate.
            val channel = NotificationChannel(
                channelId,
                "Сообщения · ${if (soundEnabled) "со звуком" else "без звука"} · ${if (vibrateEnabled) "вибрация" else "без вибрации"}",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // setSound(null, null) clears the channel's default sound. Once a channel exists,
                // calling createNotificationChannel again with the same ID keeps the sound and
                // vibration it was first given.
                enableVibration(vibrateEnabled)
                if (!soundEnabled) {
                    setSound(null, null)
                }
            }
            notificationManager.createNotificationChannel(channel)

            // Intent для открытия приложения при нажатии
            val intent = Intent(context, MainActivity::class.java).apply {
                // Carries chatId so that MainActivity can open the chat. FLAG_UPDATE_CURRENT on
                // the PendingIntent below overwrites the extra in an existing intent with the same
                // request code.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("chatId", chatId)
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                chatId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Using one ID per chat makes a newer message replace the earlier notification of the
            // same chat instead of adding another one. For example, two messages in chat "abc"
            // both post under "abc".hashCode().
            val notificationId = chatId.hashCode()

            // Action для прямого ответа (Direct Reply)
            val replyLabel = "Ответить..."
            // The typed reply reaches DirectReplyReceiver as RemoteInput results under
            // KEY_TEXT_REPLY.
            val remoteInput = RemoteInput.Builder(DirectReplyReceiver.KEY_TEXT_REPLY)
                .setLabel(replyLabel)
                .build()

            // The chat ID and notification ID let the receiver know where to send the reply and
            // which notification to update or cancel.
            val replyIntent = Intent(context, DirectReplyReceiver::class.java).apply {
                putExtra(DirectReplyReceiver.EXTRA_CHAT_ID, chatId)
                putExtra(DirectReplyReceiver.EXTRA_NOTIFICATION_ID, notificationId)
            }
            // FLAG_MUTABLE is required here because the system fills the RemoteInput results into
            // this intent. The request code hash + 1 keeps it apart from the content intent's
            // code.
            val replyPendingIntent = PendingIntent.getBroadcast(
                context,
                chatId.hashCode() + 1,
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            val replyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_notification,
                "Ответить",
                replyPendingIntent
            )
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build()

            // On Android 8 and later, the channel's settings govern sound and vibration, and
            // setDefaults and setPriority take effect only on older versions. The shortcut ID is
            // the first 32 characters of chatId, and each chat gets its own group key.
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(senderName)
                .setContentText(text)
                .setGroup("privitec_chat_$chatId")
                .setShortcutId(chatId.take(32))
                .setNumber(1)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .addAction(replyAction)
                .setDefaults(
                    (if (soundEnabled) NotificationCompat.DEFAULT_SOUND else 0) or
                    (if (vibrateEnabled) NotificationCompat.DEFAULT_VIBRATE else 0)
                )
                .setColor(0xFFFFE600.toInt())
                .build()

            // If the user has turned off notifications for the app, the message is skipped with no
            // log. An exception thrown by notify is logged and not propagated.
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                runCatching {
                    notificationManager.notify(notificationId, notification)
                }.onFailure {
                    Log.w(TAG, "Не удалось показать уведомление", it)
                }
            }
        }

        /**
         * Returns true only when notify completes without throwing. The fixed request code and
         * notification ID 43210 make each test replace the previous one. It posts on
         * CHANNEL_ID_MESSAGES and ignores the sound and vibration preferences.
         */
        fun showTestNotification(context: Context): Boolean {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false

            return runCatching {
                createNotificationChannels(context)
                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    43210,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val notification = NotificationCompat.Builder(context, CHANNEL_ID_MESSAGES)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Проверка уведомлений PRIVITEC")
                    .setContentText("Системные уведомления работают")
                    .setStyle(NotificationCompat.BigTextStyle().bigText("Это тестовая системная нотификация. Сверните приложение, чтобы проверить её в шторке."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setColor(0xFFFFE600.toInt())
                    .build()
                // The cast here is not a safe cast, so a failure throws inside runCatching, and
                // the function then returns false.
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(43210, notification)
                true
            }.getOrDefault(false)
        }

        /**
         * Создать необходимые NotificationChannels.
         */
        fun createNotificationChannels(context: Context) {
            // Calling createNotificationChannel for an ID that already exists only updates its
            // name and description, so this function can run repeatedly.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // 1. Канал для фоновой службы (тихий)
            val serviceChannel = NotificationChannel(
                CHANNEL_ID_SERVICE,
                "Фоновая служба связи PRIVITEC",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Поддержание соединения с сервером для мгновенной доставки сообщений"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(serviceChannel)

            // 2. Канал для уведомлений о сообщениях (со звуком и вибрацией)
            val messagesChannel = NotificationChannel(
                CHANNEL_ID_MESSAGES,
                "Входящие сообщения",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о новых сообщениях в чатах"
                // Vibration and the default sound of IMPORTANCE_HIGH are fixed when this channel
                // is first created. Later preference changes do not affect it.
                enableVibration(true)
                setShowBadge(true)
            }
            notificationManager.createNotificationChannel(messagesChannel)
        }
    }
}
