package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONArray

fun applyMembers(
    arr: JSONArray,
    currentUserId: String,
    groupMembers: MutableState<JSONArray>,
    isAdmin: MutableState<Boolean>,
) {
    groupMembers.value = arr
    // This only ever sets isAdmin to true; an earlier true stays even if this list no longer marks
    // the user ADMIN.
    for (i in 0 until arr.length()) {
        val m = arr.getJSONObject(i)
        if (m.optString("userId") == currentUserId && m.optString("role") == "ADMIN")
            isAdmin.value = true
    }
}
