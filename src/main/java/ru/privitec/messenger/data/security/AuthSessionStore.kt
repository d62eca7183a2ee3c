package ru.privitec.messenger.data.security

import android.content.Context

/** Bearer-сессия каждого аккаунта: один токен на userId. */
class AuthSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("privitec_auth_sessions", Context.MODE_PRIVATE)

    fun read(userId: String): String? = prefs.getString(userId, null)

    fun save(userId: String, token: String) = prefs.edit().putString(userId, token).apply()

    fun remove(userId: String) = prefs.edit().remove(userId).apply()
}
