/*
 * Authentication outcome: a success flag, with token, profile fields and error message optional
 * and defaulting to null.
 */
package ru.privitec.messenger.data.network

data class AuthResult(
    val success: Boolean,
    val token: String? = null,
    val userId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val errorMessage: String? = null,
)
