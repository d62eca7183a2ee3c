package ru.privitec.messenger.data.premium

import org.json.JSONObject

/** Статус Premium аккаунта, как его отдаёт GET /payments/premium/me. */
data class PremiumStatus(
    val uid: String? = null,
    val active: Boolean = false,
    val until: String? = null,
    val daysLeft: Int = 0,
    val frame: String = "none",
    val appearance: JSONObject = JSONObject(),
)
