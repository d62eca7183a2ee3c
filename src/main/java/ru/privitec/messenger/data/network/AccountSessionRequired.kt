/*
 * IllegalStateException signalling that account sign-in needs confirming, with a Russian default
 * message.
 */
package ru.privitec.messenger.data.network

class AccountSessionRequired(
    message: String = "Подтвердите вход в аккаунт, чтобы продолжить.",
) : IllegalStateException(message)
