/*
 * Stores the member list and sets the admin flag when the current user's entry has role ADMIN.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONArray

fun applyMembers(
    members: JSONArray,
    currentUserId: String,
    groupMembers: MutableState<JSONArray>,
    isAdmin: MutableState<Boolean>,
) {
    groupMembers.value = members
    for (i in 0 until members.length()) {
        val member = members.getJSONObject(i)
        if (member.optString("userId") == currentUserId && member.optString("role") == "ADMIN")
            // This only ever sets the flag to true; a prior true is never cleared.
            isAdmin.value = true
    }
}
