package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun applyGroupInfo(
    obj: JSONObject,
    groupNameState: MutableState<String>,
    groupDescState: MutableState<String>,
    groupAvatarState: MutableState<String>,
    groupPrivacy: MutableState<String>,
) {
    // A blank name or avatar never replaces the current value, while a present description is
    // applied even when empty.
    if (obj.has("name") && obj.getString("name").isNotBlank())
        groupNameState.value = obj.getString("name")
    if (obj.has("description")) groupDescState.value = obj.optString("description")
    if (!obj.isNull("avatarUrl") && obj.optString("avatarUrl").isNotBlank()) groupAvatarState.value = obj.getString("avatarUrl")
    if (obj.has("privacy")) groupPrivacy.value = obj.optString("privacy", "OPEN")
}
