/*
 * Copies fields from a group-info JSON object into Compose state. A state changes only when its
 * key is present, so absent keys keep earlier values.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun applyGroupInfo(
    info: JSONObject,
    groupNameState: MutableState<String>,
    groupDescState: MutableState<String>,
    groupAvatarState: MutableState<String>,
    groupPrivacy: MutableState<String>,
) {
    // A blank name is ignored, but an empty description is still applied.
    if (info.has("name") && info.getString("name").isNotBlank())
        groupNameState.value = info.getString("name")
    if (info.has("description")) groupDescState.value = info.optString("description")
    // isNull is true for a missing key and for a JSON null.
    if (!info.isNull("avatarUrl") && info.optString("avatarUrl").isNotBlank()) groupAvatarState.value = info.getString("avatarUrl")
    if (info.has("privacy")) groupPrivacy.value = info.optString("privacy", "OPEN")
}
