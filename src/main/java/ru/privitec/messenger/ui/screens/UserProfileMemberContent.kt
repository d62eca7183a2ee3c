/*
 * Draws one member row in a user profile: avatar, name with an optional tag badge, a role label
 * and, for admins only, an edit button. The row reads the member from a JSONObject and shares
 * editing state with its caller through MutableState holders.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.privitec.messenger.ui.components.AvatarWithGlow
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * The avatar counts as premium when "equippedFrame" holds any value other than "none"; a missing
 * key defaults to "none", so it is not premium. The tag badge appears whenever tag is non-null,
 * even if it is empty. Only a role exactly equal to "ADMIN" gets the crown label in yellow, so
 * "admin" shows as a plain member. The weighted column takes the spare width and pushes the edit
 * button to the end. remember(member) keeps one click lambda until the member object changes. A
 * click stores the member and copies its "customTitle" into customTagInput.
 */
@Composable internal fun UserProfileMemberContent(avatar: String, name: String, member: JSONObject, role: String, tag: String?, isAdmin: MutableState<Boolean>, showTagDialogMember: MutableState<JSONObject?>, customTagInput: MutableState<String>) { Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) { AvatarWithGlow(name, imageUrl = avatar, size = 44f, isPremium = member.optString("equippedFrame", "none") != "none"); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(name, color = textWhite, fontSize = 14.5.sp, fontWeight = FontWeight.Bold); tag?.let { Spacer(Modifier.width(6.dp)); Surface(shape = RoundedCornerShape(6.dp), color = neonYellow.copy(alpha = 0.2f), border = BorderStroke(0.8.dp, neonYellow)) { UserProfileTagContent(it) } } }; Spacer(Modifier.height(2.dp)); Text(if (role == "ADMIN") "👑 Создатель / Админ" else "Участник", color = if (role == "ADMIN") neonYellow else textGray, fontSize = 12.sp) }; if (isAdmin.value) { IconButton(remember(member) { { showTagDialogMember.value = member; customTagInput.value = member.optString("customTitle") } }) { Icon(Icons.Default.Edit, "Изменить тег", tint = neonYellow) } } } }
