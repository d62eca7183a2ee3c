package ru.privitec.messenger.data.repository

/**
 * StreakUpdateResult is nested, not inner, so building one needs no repository instance.
 */
class MessengerRepository {

    // Streak values: day count, whether it is active, both sides' counts and the last date.
    data class StreakUpdateResult(
        val days: Int,
        val active: Boolean,
        val myCount: Int,
        val theirCount: Int,
        val lastDate: String
    )

}
