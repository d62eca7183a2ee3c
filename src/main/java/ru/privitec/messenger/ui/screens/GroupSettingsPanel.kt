/*
 * Renders the editing panel for a group chat's settings as a Compose layout that reads and writes
 * state holders owned by the caller. It keeps none of its own state. The header's close button and
 * the bottom save button both check isSaving, so a save in progress blocks both closing the panel
 * and starting another save. The scrolling body writes the avatar-picker flag and the editName,
 * editDesc and editClosed drafts. Saving hands the constructor's chat, every draft and every shown
 * group state to saveChatChanges on an IO coroutine from the supplied scope. The panel itself
 * never writes groupNameState, groupDescState or groupPrivacy.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.privitec.messenger.ui.components.AvatarWithGlow
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textWhite
import ru.privitec.messenger.ui.theme.textGray

/**
 * Содержимое панели настроек группы в UserProfileScreen.
 */
internal class GroupSettingsPanel(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val chat: ru.privitec.messenger.data.local.ChatEntity,
    private val context: Context,
    private val isSaving: MutableState<Boolean>,
    private val showEditGroupDialog: MutableState<Boolean>,
    private val showGalleryPicker: MutableState<Boolean>,
    private val groupAvatarState: MutableState<String>,
    private val editName: MutableState<String>,
    private val editDesc: MutableState<String>,
    private val editClosed: MutableState<Boolean>,
    private val groupNameState: MutableState<String>,
    private val groupDescState: MutableState<String>,
    private val groupPrivacy: MutableState<String>,
    private val onChatUpdated: (ru.privitec.messenger.data.local.ChatEntity) -> Unit,
) {

    /**
     * As an operator, invoke lets the caller draw the panel by calling the instance, as in
     * panel(). Every MutableState read here subscribes this composition, so any change from inside
     * or outside triggers a recomposition. The layout is a fixed header, then a body weighted to
     * take the remaining height, then a fixed save button at the bottom.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 20.dp),
        ) {
            // SpaceBetween keeps the title group at the start and pushes the close button to the
            // far end, whatever the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The modifier order matters: clip comes before background, so the tinted fill
                    // is cut to the circle, while border draws its own circle outline on top.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                                .clip(CircleShape)
                                    .background(neonYellow.copy(alpha = 0.2f))
                                .border(1.dp, neonYellow, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = neonYellow,
                        )
                    }

                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = "Настройки группы",
                        color = textWhite,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // This only sets showEditGroupDialog to false, and the panel is removed by
                // whatever reads that flag. While isSaving is true the tap does nothing, so the
                // panel cannot be dismissed during a save.
                IconButton(
                    onClick = { // Если не идет сохранение, позволяем закрыть окно настроек
                        if (!isSaving.value) {
                            showEditGroupDialog.value = false
        } 
                    },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = textGray,
                    )
                }

            }

            Spacer(modifier = Modifier.height(20.dp))
            // weight(1f) gives this column all the height left after the header, the spacer and
            // the 50dp button. The button therefore stays on screen, and taller content scrolls
            // here instead. rememberScrollState keeps the scroll position across recompositions.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(
                        state = rememberScrollState()
                    ),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The whole card is the touch target, and tapping it only sets showGalleryPicker
                // to true. Picking a photo and changing groupAvatarState happen wherever that flag
                // is observed. Because clickable comes after clip, the ripple stays inside the
                // rounded shape. Because padding comes after clickable, the inner 14dp still
                // counts as part of the touch area.
                Row(
                    modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                                .background(Color(0xFF16171E))
                            .border(
                                1.dp,
                                Color(0xFF262833),
                                RoundedCornerShape(16.dp)
                            )
            .clickable(
                onClick = {
                            showGalleryPicker.value = true
                        }
                    )
                            .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The image comes from groupAvatarState, but displayName is the draft in
                    // editName, not groupNameState. The avatar therefore follows the name while it
                    // is being typed, before anything is saved.
                    AvatarWithGlow(
                        imageUrl = groupAvatarState.value,
                        displayName = editName.value,
                        size = 56f
                    )

                    Spacer(modifier = Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Аватарка группы",
                            color = textWhite,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = "Нажмите, чтобы выбрать фото из галереи",
                            color = textGray,
                            fontSize = 12.sp,
                        )
                    }

                    Icon(
                        imageVector = Icons.Filled.Edit,
                        contentDescription = null,
                        tint = neonYellow,
                    )
                }

                Text(
                    text = "Название",
                    color = neonYellow,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Each keystroke is stored unchanged in editName, with no trimming or length
                // limit. The only check on the name is the isNotBlank test on the save button.
                OutlinedTextField(
                    value = editName.value,
                    onValueChange = {
                        editName.value = it
      },
                    placeholder = {
                        Text(text = "Название группы", color = textGray)
                    },
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textWhite,
                        unfocusedTextColor = textWhite,
                        focusedBorderColor = neonYellow,
                        unfocusedBorderColor = Color(0xFF333333),
            ),
            modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = "Описание",
                    color = neonYellow,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // minLines = 3 sets only the starting height. With no maxLines given, the field
                // grows as text is added, and the scrolling column above takes up the extra
                // height.
                OutlinedTextField(
                    value = editDesc.value,
                    onValueChange = {
                        editDesc.value = it
      },
                    placeholder = {
                        Text(text = "Описание группы", color = textGray)
                    },
                    minLines = 3,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textWhite,
                        unfocusedTextColor = textWhite,
                        focusedBorderColor = neonYellow,
                        unfocusedBorderColor = Color(0xFF333333),
            ),
            modifier = Modifier.fillMaxWidth(),
                )
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF16171E),
                    border = BorderStroke(1.dp, Color(0xFF262833)),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Закрытая группа",
                                color = textWhite,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = "Вход по ссылке / одобрению администратора",
                                color = textGray,
                                fontSize = 12.sp,
                            )
                        }

                        // The switch edits only the Boolean draft editClosed. Any link between it
                        // and the String in groupPrivacy is handled inside saveChatChanges, not
                        // here.
                        Switch(
                            checked = editClosed.value,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                                checkedTrackColor = neonYellow,
                                uncheckedThumbColor = textGray,
                                uncheckedTrackColor = Color(0xFF262833),
                            ),
                            onCheckedChange = {
                                editClosed.value = it
      },
                        )
                    }

                }

            }

            Spacer(modifier = Modifier.height(14.dp))

            // The same condition, not saving and a non-blank name, is checked separately for the
            // background, the border, clickable's enabled flag and the text color. All four must
            // change together, or the button will look enabled while ignoring taps, or the
            // reverse. For example, with the name "   " and no save running, isNotBlank is false,
            // so the button is grey and inert. With the name "A" it turns yellow and accepts taps.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .height(50.dp)
                            .clip(RoundedCornerShape(22.dp))
                                .background(
                        if (!isSaving.value && editName.value.isNotBlank()) neonYellow
                                                else Color.White.copy(alpha = 0.08f)
                    )
                                .border(
                        1.2.dp,
                        if (!isSaving.value && editName.value.isNotBlank()) neonYellow
                        else Color.White.copy(alpha = 0.2f),
                        RoundedCornerShape(22.dp),
                    )
                    .clickable(
                        enabled = !isSaving.value && editName.value.isNotBlank(), onClick = {
                            isSaving.value = true
                            // The edits reach the shown group states only once the server has taken them.
                            scope.launch(Dispatchers.IO) {
                                // isSaving is set to true on the click itself, before the
                                // coroutine starts. The next recomposition then disables this
                                // button and the close button before the IO work runs, which
                                // prevents a second tap from launching a second save. The chat
                                // passed is the one given at construction, not a version refreshed
                                // by earlier saves. This panel never sets isSaving back to false,
                                // so the button stays disabled until other code clears it.
                                saveChatChanges(chat, editName, editDesc, editClosed, context, groupNameState, groupDescState, groupPrivacy, showEditGroupDialog, isSaving, onChatUpdated)
                            }
                        }),
                contentAlignment = Alignment.Center,
            ) {
                // The label reads "saving" whenever isSaving is true, even though the button's
                // colors are computed from the combined condition above.
                Text(
                    text          = if (isSaving.value) "Сохранение..." else "Сохранить изменения ✓",
                    color = if (!isSaving.value && editName.value.isNotBlank()) Color.Black else Color.Gray,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
    }

        }
    }

    }
