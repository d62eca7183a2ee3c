/*
 * Wraps a Socket.IO client connection to the chat server: it opens the socket for a user, turns
 * incoming events into calls to registered listeners, and sends chat, typing, heartbeat and
 * call-signalling events. connect() must run first, because every emitter goes through the
 * nullable socket and does nothing until it exists. Incoming payloads are turned into JSONObject
 * and handed to a single callback per event type. Most callbacks run on a background coroutine
 * scope, not the socket thread. The current user id, name and avatar are stored here and reused to
 * fill outgoing payloads.
 */
package ru.privitec.messenger.data.network

import android.util.Log
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.privitec.messenger.ui.theme.AppearancePreferences

/**
 * Holds one socket at a time; calling connect() again for another user tears down the old socket
 * before building a new one.
 */
class PrivitecSocketService {
    /**
     * Null before connect() and after disconnect(); emitters use safe calls, so while it is null
     * they silently send nothing.
     */
    private var socket: Socket? = null
    /**
     * Scope on the IO dispatcher that most incoming handlers use to call their listeners, so
     * listener code does not block the socket's event thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // Состояние подключения
    private val _isConnected = MutableStateFlow(false)
    /**
     * Read-only view of the connection flag, set by the connect, disconnect and connect_error
     * handlers and cleared by disconnect().
     */
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // Слушатели событий
    private var onNewMessageListener: ((JSONObject) -> Unit)? = null
    /**
     * Each event has a single listener slot, so a new setter call replaces the old listener rather
     * than adding a second one.
     */
    private var onMessageDeletedListener: ((JSONObject) -> Unit)? = null
    private var onUserStatusListener: ((userId: String, isOnline: Boolean, lastSeen: String) -> Unit)? = null
    private var onTypingListener: ((chatId: String, userId: String) -> Unit)? = null
    private var onMessagesReadListener: ((chatId: String, userId: String) -> Unit)? = null
    private var onIncomingCallListener: ((JSONObject) -> Unit)? = null
    private var onCallStatusListener: ((JSONObject) -> Unit)? = null
    private var onCallMsgListener: ((JSONObject) -> Unit)? = null
    fun setOnMessageDeletedListener(listener: (JSONObject) -> Unit) { onMessageDeletedListener = listener }
    fun setOnTypingListener(listener: (String, String) -> Unit) { onTypingListener = listener }
    fun setOnMessagesReadListener(listener: (String, String) -> Unit) { onMessagesReadListener = listener }

    /** Отправчик статуса "печатает" */
    fun sendTyping(chatId: String) {
        // The user preference "typing_status" turns typing events off completely; when it is false
        // nothing is emitted.
        if (!AppearancePreferences.bool("typing_status")) return
        try {
            socket?.emit("typing", JSONObject().apply {
                put("chatId", chatId)
                put("userId", currentUserId)
            })
        } catch (e: Exception) {
            Log.w(TAG, "sendTyping error: ${e.message}")
        }
    }

    /** Установить слушатель новых сообщений */
    fun setOnNewMessageListener(listener: (JSONObject) -> Unit) {
        onNewMessageListener = listener
    }

    /** Установить слушатель статусов онлайна */
    fun setOnUserStatusListener(listener: (userId: String, isOnline: Boolean, lastSeen: String) -> Unit) {
        onUserStatusListener = listener
    }

    /** Установить слушатель входящих звонков */
    fun setOnIncomingCallListener(listener: (JSONObject) -> Unit) {
        onIncomingCallListener = listener
    }

    /** Установить слушатель статуса вызова */
    fun setOnCallStatusListener(listener: (JSONObject) -> Unit) {
        onCallStatusListener = listener
    }

    /** Установить слушатель signaling-сообщений звонка */
    fun setOnCallMsgListener(listener: (JSONObject) -> Unit) {
        onCallMsgListener = listener
    }

    /**
     * Used for outgoing payloads until connect() replaces it with the id it is given.
     */
    private var currentUserId: String = "93a6981e-6b95-43d6-8004-30691ffa2f37" // fallback if none provided
    private var currentUserName: String? = null
    private var currentUserAvatar: String? = null
    /**
     * Name and avatar are only read by emitCallSignal, as fallbacks when the caller passes none.
     */
    fun setCurrentUserName(name: String?) { currentUserName = name }
    fun setCurrentUserAvatar(url: String?) { currentUserAvatar = url }

    /** Подключиться к WebSocket-серверу мессенджера (Server 1) */
    fun connect(userId: String) {
        // A repeat call for the same user on a live socket returns early; a different user, or a
        // dropped socket, goes on to rebuild the connection.
        if (socket != null && socket?.connected() == true && currentUserId == userId) {
            Log.d(TAG, "Socket already connected to Server 1 for user $userId")
            return
        }
        // Set before the try, so the new id is kept even if building the socket then fails.
        currentUserId = userId

        try {
            // Tears down any previous socket and its handlers, so events from an old session
            // cannot reach the listeners.
            disconnect()

            // Reconnects without limit, every 1500 ms; the user id goes to the server as a query
            // parameter, and websocket is tried before polling.
            val opts = IO.Options.builder()
                .setReconnection(true)
                .setReconnectionAttempts(Int.MAX_VALUE)
                .setReconnectionDelay(1500)
                .setQuery("userId=$userId")
                .setTransports(arrayOf("websocket", "polling"))
                .build()

            // IO.socket only creates the client; handlers are attached before connect() so the
            // first connect event is not missed.
            socket = IO.socket(URI.create(SERVER_URL), opts)
            setupSocketListeners(opts)
            socket?.connect()
            Log.d(TAG, "Connecting to Server ($SERVER_URL) for user $userId...")
        } catch (e: Exception) {
            Log.e(TAG, "Error initiating connection to Server: ${e.message}", e)
        }
    }

    private fun setupSocketListeners(@Suppress("UNUSED_PARAMETER") opts: IO.Options) {
        // The handlers are registered on this local reference, which is the socket just created by
        // connect().
        val s = socket ?: return

        // Успешное подключение
        s.on("connect") {
            Log.d(TAG, "🟢 [CONNECTED] Сокет Сервера 1 подключен успешно! ID: ${s.id()}")
            // The flag is raised and a heartbeat is sent on every connect event the client fires.
            _isConnected.value = true
            pingServer()
        }

        // Разрыв соединения
        s.on("disconnect") {
            Log.d(TAG, "🔴 [DISCONNECTED] Сокет Сервера 1 отключен")
            _isConnected.value = false
        }

        // Ошибка соединения
        s.on("connect_error") { args ->
            val err = if (args.isNotEmpty()) args[0].toString() else "Unknown"
            Log.w(TAG, "⚠️ [CONNECT_ERROR] Ошибка подключения к Серверу 1: $err")
            _isConnected.value = false
        }

        // Обработка удаления сообщения
        s.on("deleteMessage") { args ->
            runCatching {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    // The payload is accepted as a JSONObject or as its string form. Unlike the
                    // other handlers, this listener is called directly on the socket thread, and
                    // parse errors are dropped by runCatching without being logged.
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    onMessageDeletedListener?.invoke(json)
                }
            }
        }

        // Обработка входящих сообщений
        s.on("newMessage") { args ->
            try {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    Log.d(TAG, "📩 [newMessage] Получено сообщение от Сервера 1: $json")
                    // The listener runs inside launch, so an exception it throws is not caught by
                    // the surrounding try, which only covers parsing.
                    scope.launch {
                        onNewMessageListener?.invoke(json)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing incoming newMessage: ${e.message}", e)
            }
        }

        // Статус пользователя с отметкой lastSeen
        s.on("userStatus") { args ->
            try {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    // A missing userId or status becomes an empty string, because optString
                    // returns "" for absent keys.
                    val uid = json.optString("userId")
                    val statusStr = json.optString("status")
                    // When the key is missing, lastSeen falls back to the fixed text "в сети".
                    val lastSeen = json.optString("lastSeen", "в сети")
                    // Only the exact string "online" counts as online; for example "away", "" or
                    // "Online" all give false.
                    val isOnline = statusStr == "online"
                    Log.d(TAG, "🟢 [userStatus] Пользователь $uid статус: $statusStr (online=$isOnline)")
                    scope.launch {
                        onUserStatusListener?.invoke(uid, isOnline, lastSeen)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing userStatus: ${e.message}", e)
            }
        }

        // Статус "печатает"
        s.on("typing") { args ->
            try {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    // Both ids fall back to "" when absent, so the listener may receive empty
                    // strings.
                    val chatId = json.optString("chatId")
                    val uid = json.optString("userId")
                    Log.d(TAG, "✍️ [typing] Собеседник печатает: chatId=$chatId, userId=$uid")
                    scope.launch {
                        onTypingListener?.invoke(chatId, uid)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "typing event error: ${e.message}")
            }
        }

        // Сообщения прочитаны
        s.on("messagesRead") { args ->
            try {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    // Parsed the same way as the typing handler: the chat id and the id of the
                    // user who read the messages are passed on, with "" when absent.
                    val chatId = json.optString("chatId")
                    val uid = json.optString("userId")
                    Log.d(TAG, "👁️ [messagesRead] Сообщения просмотрены: chatId=$chatId, userId=$uid")
                    scope.launch {
                        onMessagesReadListener?.invoke(chatId, uid)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "messagesRead event error: ${e.message}")
            }
        }

        // Входящий звонок (incoming_call)
        s.on("incoming_call") { args ->
            try {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    // The whole payload is passed on unchanged, so the listener reads its own
                    // fields.
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    Log.d(TAG, "📞 [incoming_call] Входящий вызов: $json")
                    scope.launch {
                        onIncomingCallListener?.invoke(json)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing incoming_call: ${e.message}", e)
            }
        }

        // Статус вызова (call_status)
        s.on("call_status") { args ->
            try {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    // The call status payload is passed on unchanged, like incoming_call.
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    Log.d(TAG, "📞 [call_status] Статус вызова: $json")
                    scope.launch {
                        onCallStatusListener?.invoke(json)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing call_status: ${e.message}", e)
            }
        }

        // Signaling-сообщения звонка (call_msg)
        s.on("call_msg") { args ->
            try {
                if (args.isNotEmpty()) {
                    val data = args[0]
                    // Signalling payloads are not logged, unlike the other call events.
                    val json = if (data is JSONObject) data else JSONObject(data.toString())
                    scope.launch {
                        onCallMsgListener?.invoke(json)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing call_msg: ${e.message}", e)
            }
        }

    }

    /** Отправить heartbeat-метку серверу */
    fun pingServer() {
        try {
            // The heartbeat event carries no payload.
            socket?.emit("heartbeat")
        } catch (e: Exception) {
            Log.w(TAG, "Error sending heartbeat: ${e.message}")
        }
    }

    /** Присоединиться к комнате чата на Сервере 1 */
    fun joinChat(chatId: String) {
        try {
            Log.d(TAG, "Joining chat room on Server 1: $chatId")
            // The chat id is sent as a plain string argument, not wrapped in a JSON object.
            socket?.emit("joinChat", chatId)
        } catch (e: Exception) {
            Log.e(TAG, "Error joining chat $chatId: ${e.message}", e)
        }
    }

    /**
     * Отправить сообщение напрямую через Сервер 1.
     *
     * Event: sendMessage
     * Payload: { chatId, senderId, content, type, mediaUrl?, url?, caption?, fileName? }
     * Ack: можно передать [onAck] — вызывается с (status == "sent", id сообщения)
     */
    fun sendMessage(
        chatId: String,
        content: String,
        senderId: String = currentUserId,
        type: String = "TEXT",
        mediaUrl: String? = null,
        caption: String? = null,
        fileName: String? = null,
        replyToId: String? = null,
        onAck: ((status: Boolean, messageId: String?) -> Unit)? = null
    ) {
        try {
            // Optional fields are left out when null or blank; for example caption = "" adds no
            // caption key.
            val payload = JSONObject().apply {
                put("chatId", chatId)
                put("senderId", senderId)
                put("content", content)
                put("type", type)
                if (!mediaUrl.isNullOrBlank()) {
                    put("mediaUrl", mediaUrl)
                    // Тот же адрес дублируется под ключом url
                    put("url", mediaUrl)
                }
                if (!caption.isNullOrBlank()) {
                    put("caption", caption)
                }
                if (!fileName.isNullOrBlank()) {
                    put("fileName", fileName)
                }
                if (!replyToId.isNullOrBlank()) put("replyToId", replyToId)
            }

            Log.d(TAG, "🚀 [sendMessage] Отправка сообщения на Сервер 1: $payload")

            // Пытаемся отправить с ack callback
            // Без подключения отправка не удаётся сразу (catch ниже), и вызывающий уходит на REST
            checkNotNull(socket?.takeIf { it.connected() }) { "Сокет не подключён" }.emit("sendMessage", arrayOf<Any>(payload), Ack { args ->
                try {
                    // A missing ack, or one whose first argument is not a JSONObject, counts as
                    // success with a null id. For example, {"status":"error"} gives (false, null),
                    // and {"id":""} gives (true, null).
                    val resp = if (args != null && args.isNotEmpty() && args[0] is JSONObject) args[0] as JSONObject else null
                    val status = resp?.optString("status", "sent") ?: "sent"
                    val msgId = resp?.optString("id")?.ifEmpty { null }
                    onAck?.invoke(status == "sent", msgId)
                } catch (ex: Exception) {
                    Log.e(TAG, "Error handling the sendMessage ack: ${ex.message}", ex)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error sending message to Server 1: ${e.message}", e)
            // On this failure path the second argument carries the exception message, not a
            // message id.
            onAck?.invoke(false, e.message)
        }
    }

    /** Отправить статус "печатает" по прямому WebSocket */
    fun sendTyping(chatId: String, isTyping: Boolean = true) {
        // Variant of sendTyping that also sends an isTyping flag, so the receiver can tell that
        // typing has stopped; it is gated by the same preference.
        if (!AppearancePreferences.bool("typing_status")) return
        try {
            val payload = JSONObject().apply {
                put("chatId", chatId)
                put("userId", currentUserId)
                put("isTyping", isTyping)
            }
            socket?.emit("typing", payload)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending typing to Server 1: ${e.message}", e)
        }
    }

    /**
     * Рассылает сигнальное сообщение напрямую пользователям на Сервере 1.
     *
     * @param targetUserId ID принимающего пользователя.
     * @param callType Тип звонка.
     * @param action Тип действия; "offer" дублируется событием incoming_call, "end" — событием call_resp.
     * @param callerName Имя звонящего для отображения на экране у принимающего.
     * @param callerAvatar Путь к фото звонящего.
     */
    fun emitCallSignal(
        targetUserId: String,
        callType: String = "audio",
        action: String = "offer",
        callerName: String? = null,
        callerAvatar: String? = null
    ) {
        try {
            // Name comes from the argument, then the stored name, then the fixed label
            // "Пользователь"; the avatar falls back to an empty string.
            val name = callerName ?: currentUserName ?: "Пользователь"
            val avatar = callerAvatar ?: currentUserAvatar ?: ""

            val payload = JSONObject().apply {
                put("to", targetUserId)
                put("from", currentUserId)
                // The sender id is written under both "from" and "callerId".
                put("callerId", currentUserId)
                put("callerName", name)
                put("callerAvatar", avatar)
                put("type", callType)
                put("action", action)
                // Milliseconds since the epoch, taken when the signal is built.
                put("timestamp", System.currentTimeMillis())
            }
            Log.d(TAG, "📡 [emitCallSignal] Сигнал звонка ($action) от $name ($currentUserId) к $targetUserId: $payload")
            // 1. Сигнальное сообщение звонка
            socket?.emit("call_msg", payload)

            // 2. Если это новый входящий запрос — дублируем на событие incoming_call
            if (action == "offer") {
                // The incoming_call event reuses the same payload object as call_msg.
                socket?.emit("incoming_call", payload)
            } else if (action == "end") {
                // Дублируем сброс вызова
                val endPayload = JSONObject().apply {
                    put("to", targetUserId)
                    put("from", currentUserId)
                    put("status", "ended")
                }
                // The end payload carries only to, from and status "ended", with no timestamp,
                // unlike respondToCall.
                socket?.emit("call_resp", endPayload)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error emitting call signal: ${e.message}", e)
        }
    }

    /**
     * Отвечает на входящий звонок напрямую через Сервер 1.
     */
    fun respondToCall(targetUserId: String, status: String) {
        try {
            val payload = JSONObject().apply {
                put("to", targetUserId)
                put("from", currentUserId)
                put("status", status)
                put("timestamp", System.currentTimeMillis())
            }
            Log.d(TAG, "📞 [respondToCall] Ответ на звонок ($status) к $targetUserId: $payload")
            // The status string is forwarded as given; nothing here checks its value.
            socket?.emit("call_resp", payload)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending call response: ${e.message}", e)
        }
    }

    /** Разорвать подключение напрямую */
    fun disconnect() {
        try {
            // The socket is disconnected, its handlers are removed with off(), and the reference
            // is dropped. The flag is then cleared directly rather than left to the disconnect
            // handler.
            socket?.disconnect()
            socket?.off()
            socket = null
            _isConnected.value = false
        } catch (e: Exception) {
            Log.e(TAG, "Error during disconnect: ${e.message}", e)
        }
    }

    companion object {
        /**
         * Read once, when the class is first loaded: the system property "privitec.server"
         * overrides the built-in default.
         */
        val SERVER_URL = System.getProperty("privitec.server") ?: "https://chat-server.example" // Сервер 1 для общения
        private const val TAG = "PrivitecSocket"
    }
}
