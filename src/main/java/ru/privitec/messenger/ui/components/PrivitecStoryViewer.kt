package ru.privitec.messenger.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.min
import kotlinx.coroutines.Job
import ru.privitec.messenger.data.network.PrivitecApiClient

@Composable
fun PrivitecStoryViewer(
    client: PrivitecApiClient,
    state: PrivitecStoryViewerState,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
    reduceMotion: Boolean = false,
) {
    val context = LocalContext.current
    val accounts = state.items
    val progress = remember(state.accountIndex) { Animatable(0f) }
    // Clamped with min so a stored index past the end of a list that has since shrunk still picks
    // the last entry.
    val current = states(accounts) { min(state.accountIndex, it.lastIndex) }
    val itemIndex = states(current) { min(state.itemIndex, it.lastIndex) }
    val item = current.items[itemIndex]
    val itemId = item.id
    val source = item.source
    val held = remember(itemId) { mutableStateOf(false) }
    val pressStart = remember(itemId) { mutableLongStateOf(0L) }
    val zoom = remember(itemId) { mutableFloatStateOf(1f) }
    val pan = remember(itemId) { mutableStateOf(Offset.Zero) }
    val showComments = remember(itemId) { mutableStateOf(false) }
    val showReply = remember(itemId) { mutableStateOf(false) }
    val showViewers = remember(itemId) { mutableStateOf(false) }
    val showAudience = remember(itemId) { mutableStateOf(false) }
    val audience = remember(itemId) { mutableStateOf(item.audienceCode) }
    val audienceIds = remember(itemId) { mutableStateOf(item.allowedUserIds) }
    val reaction = remember(itemId) { mutableStateOf(item.viewerReactionCode) }
    val sendingReaction = remember(itemId) { mutableStateOf(false) }
    val floatingReaction = remember(itemId) { mutableStateOf("") }
    // Order matters: next item, then the next account's first item, then dismiss.
    val onNext = remember(current.id, itemIndex) { {
        if (itemIndex + 1 in current.items.indices) state.jumpItem(itemIndex + 1)
        else if (state.accountIndex + 1 in accounts.indices) state.jumpAccount(state.accountIndex + 1)
        else onDismiss()
    } }
    // Lets long-running gesture or playback code call the latest onNext, not the one captured at
    // launch.
    val currentNext = rememberUpdatedState(onNext)
    // Saveable, so the retry count survives configuration changes; the playback states below are
    // keyed on it, and bumping it resets them together.
    val retry = rememberSaveable(itemId) { mutableIntStateOf(0) }
    val ready = remember(itemId, retry.intValue) { mutableStateOf(false) }
    // Non-video items count as having their first frame from the start.
    val firstFrame = remember(itemId, retry.intValue) { mutableStateOf(!item.isVideo) }
    val failed = remember(itemId, retry.intValue) { mutableStateOf(false) }
    val playing = remember(itemId, retry.intValue) { mutableStateOf(true) }
    // Keyed only on the item, so a retry keeps the mute choice.
    val muted = remember(itemId) { mutableStateOf(false) }
    val position = remember(itemId, retry.intValue) { mutableLongStateOf(0L) }
    val advanced = remember(itemId, retry.intValue) { mutableStateOf(false) }
    val videoPlayer = remember(itemId) { mutableStateOf<ExoPlayer?>(null) }
    val musicPlayer = remember(itemId) { mutableStateOf<ExoPlayer?>(null) }
    val viewportWidth = remember { mutableFloatStateOf(1f) }
    val direction = remember(itemId) { mutableIntStateOf(1) }
    val dragging = remember(itemId) { mutableStateOf(false) }
    val changing = remember { mutableStateOf(false) }
    val previous = rememberUpdatedState {
                if (itemIndex > 0) state.jumpItem(itemIndex - 1)
                else if (state.accountIndex > 0) state.jumpAccount(state.accountIndex - 1)
                else onDismiss()
            }
    val rotation = remember(itemId) { mutableIntStateOf(0) }
    // Also keyed on the item object, so fresh item data reseeds engagement under the same id.
    val engagement = remember(itemId, item) { mutableStateOf(PrivitecApiClient.StoryEngagement(item)) }
    val likeBusy = remember(itemId) { mutableStateOf(false) }
    val tapJob = remember { mutableStateOf<Job?>(null) }
    val lastTapAt = remember { mutableLongStateOf(0L) }
    val lastTapPosition = remember { mutableStateOf(Offset.Zero) }
    val engagementRevision = remember(itemId) { mutableIntStateOf(0) }
    // Runs when the item changes or the viewer leaves composition; the players are nulled after
    // release so a released instance is never reused.
    DisposableEffect(itemId) {
        onDispose {
            held.value = false
            videoPlayer.value?.release()
            videoPlayer.value = null
            musicPlayer.value?.release()
            musicPlayer.value = null
        }
    }

    // The fetched engagement is dropped if a newer revision started or a like is in progress.
suspend fun refreshEngagement(source: String) {
        // The revision is read before the network call, so any bump while it is suspended makes
        // this result stale.
        val revision = engagementRevision.intValue
        client.storyEngagement(item.id, source)?.let {
            if (revision == engagementRevision.intValue && !likeBusy.value) engagement.value = it
        }
    }

}
