/*
 * Shows stories full-screen in a dialog, grouped by author. PrivitecStoryViewerState holds the
 * grouping and the current account and item, and the composable plays the current item: a photo on
 * a timer or a video through ExoPlayer, each with an optional clipped music track. At the end it
 * moves to the next item, then the next author, and otherwise dismisses. Most per-story state is
 * remembered under the story id, and playback state also under a retry counter, so changing the
 * item or pressing retry rebuilds players and flags. One derived running flag drives both the
 * players and the progress loop. Moves go through navigateStory, and likes through likeStory,
 * whose revision counter drops stale engagement fetches.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import android.view.TextureView
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.media.StoryMedia
import ru.privitec.messenger.data.network.PrivitecApiClient

/** Истории ленты по авторам: у каждого автора свои истории, в порядке ленты. */
class PrivitecStoryViewerState(stories: List<PrivitecApiClient.PrivitecStory>, startStoryId: String? = null) {
    /**
     * One author's stories in the order they had in the input list; id is the userId they were
     * grouped by.
     */
    class Account(val id: String, val items: List<PrivitecApiClient.PrivitecStory>)

    /**
     * groupBy keeps keys in order of first appearance. For example, [a1 by u1, b1 by u2, a2 by u1]
     * gives u1:[a1, a2] then u2:[b1].
     */
    var items by mutableStateOf(stories.groupBy { it.userId }.map { (id, list) -> Account(id, list) })
        private set
    /**
     * indexOfFirst gives -1 when startStoryId is null or not found, so the coercion falls back to
     * the first account. With the example above and startStoryId b1, this is 1.
     */
    var accountIndex by mutableIntStateOf(items.indexOfFirst { a -> a.items.any { it.id == startStoryId } }.coerceAtLeast(0))
        private set
    /**
     * Searched inside the chosen account only. Both a miss and an empty account list end at 0, the
     * first item. For b1 this is 0.
     */
    var itemIndex by mutableIntStateOf(items.getOrNull(accountIndex)?.items?.indexOfFirst { it.id == startStoryId }?.coerceAtLeast(0) ?: 0)
        private set

    /**
     * No bounds check here; the viewer clamps itemIndex against the current account's size when it
     * reads it.
     */
    fun jumpItem(index: Int) { itemIndex = index }
    /**
     * Changing account always restarts at that account's first item.
     */
    fun jumpAccount(index: Int) { accountIndex = index; itemIndex = 0 }

    /** Убирает удалённую историю; false, если показывать больше нечего. */
    fun remove(storyId: String): Boolean {
        // Drops the story from every account, then drops accounts left with no stories.
        val left = items.map { a -> Account(a.id, a.items.filterNot { it.id == storyId }) }.filter { it.items.isNotEmpty() }
        if (left.isEmpty()) return false
        // Looks up the current author in the new list. This reads items before items is replaced
        // below, so the order of these lines matters.
        val index = left.indexOfFirst { it.id == items[accountIndex].id }
        // If the current author vanished, the viewer moves to the account now at the same
        // position, or to the last one. Example: on u2 of [u1, u2] with u2's only story removed,
        // left is [u1], so jumpAccount(min(1, 0)) picks 0. If the author stays, itemIndex is kept
        // as is and the viewer clamps it. Removing a2 while on item 1 of u1 therefore shows a1.
        if (index < 0) jumpAccount(accountIndex.coerceAtMost(left.lastIndex)) else accountIndex = index
        items = left
        return true
    }
}

@Composable
fun PrivitecStoryViewer(
    client: PrivitecApiClient,
    state: PrivitecStoryViewerState,
    currentUserId: String,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
    /** Отметить просмотр (viewModel::markStoryViewed). */
    onViewed: (String) -> Unit,
    /** Удалить свою историю (viewModel::deleteStory); результат — в колбэке. */
    onDelete: (String, (Boolean) -> Unit) -> Unit,
    /** Ответ в чат автора (viewModel::replyToStory). */
    onReply: (PrivitecApiClient.PrivitecStory, String, (Boolean) -> Unit) -> Unit,
    onOpenAuthor: (String) -> Unit = {},
    reduceMotion: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accounts = state.items
    // Keyed on the account only; per-item restarts come from the snapTo(0f) in
    // LaunchedEffect(itemId) below.
    val progress = remember(state.accountIndex) { Animatable(0f) }
    // Both indices are clamped with min because remove can shrink the lists under the stored
    // indices. accounts must not be empty, since accounts[lastIndex] is read directly.
    val current = accounts[min(state.accountIndex, accounts.lastIndex)]
    val itemIndex = min(state.itemIndex, current.items.lastIndex)
    val item = current.items[itemIndex]
    val itemId = item.id
    val isVideo = item.mediaType == "VIDEO"
    // Every state remembered under itemId starts fresh when the shown story changes, including
    // comments, reply, viewers, zoom, pan and reaction.
    val held = remember(itemId) { mutableStateOf(false) }
    val pressStart = remember(itemId) { mutableLongStateOf(0L) }
    val zoom = remember(itemId) { mutableFloatStateOf(1f) }
    val pan = remember(itemId) { mutableStateOf(Offset.Zero) }
    val showComments = remember(itemId) { mutableStateOf(false) }
    val showReply = remember(itemId) { mutableStateOf(false) }
    val showViewers = remember(itemId) { mutableStateOf(false) }
    val showAudience = remember(itemId) { mutableStateOf(false) }
    // Local copies of the audience so a successful change in StoryAudiencePicker shows at once
    // without a new story object.
    val audience = remember(itemId) { mutableStateOf(item.audience) }
    val audienceIds = remember(itemId) { mutableStateOf(item.audienceIds) }
    val reaction = remember(itemId) { mutableStateOf(item.myReaction) }
    val sendingReaction = remember(itemId) { mutableStateOf(false) }
    val floatingReaction = remember(itemId) { mutableStateOf("") }
    // The next step inside the account, then the first item of the next account, then dismissal.
    // Example: item 2 of 3 jumps to item 3. On the last item of the last account it calls
    // onDismiss.
    val onNext = remember(current.id, itemIndex) { {
        if (itemIndex + 1 in current.items.indices) state.jumpItem(itemIndex + 1)
        else if (state.accountIndex + 1 in accounts.indices) state.jumpAccount(state.accountIndex + 1)
        else onDismiss()
    } }
    // The player listener and the photo timer are created once per item or retry. Reading through
    // this State makes them call the newest onNext, not the one captured when they started.
    val currentNext = rememberUpdatedState(onNext)
    // Saveable and keyed on the item, so each story starts at 0 retries. Incrementing it re-keys
    // the states below and the player effect, which rebuilds the players.
    val retry = rememberSaveable(itemId) { mutableIntStateOf(0) }
    val ready = remember(itemId, retry.intValue) { mutableStateOf(false) }
    // Photos count as having a first frame from the start, so the poster branch only ever applies
    // to video.
    val firstFrame = remember(itemId, retry.intValue) { mutableStateOf(!isVideo) }
    val failed = remember(itemId, retry.intValue) { mutableStateOf(false) }
    val playing = remember(itemId, retry.intValue) { mutableStateOf(true) }
    // Not keyed on retry, so a mute survives a reload of the same video but resets on the next
    // story.
    val muted = remember(itemId) { mutableStateOf(false) }
    val position = remember(itemId, retry.intValue) { mutableLongStateOf(0L) }
    // Set by navigateStory on a forward move so a story advances at most once, even if the video
    // end and a tap both fire.
    val advanced = remember(itemId, retry.intValue) { mutableStateOf(false) }
    val videoPlayer = remember(itemId) { mutableStateOf<ExoPlayer?>(null) }
    val musicPlayer = remember(itemId) { mutableStateOf<ExoPlayer?>(null) }
    // Not keyed on the item: the last measured width carries over. It stays 1f until the first
    // onSizeChanged, so a slide before layout moves by one pixel.
    val viewportWidth = remember { mutableFloatStateOf(1f) }
    val direction = remember(itemId) { mutableIntStateOf(1) }
    val dragging = remember(itemId) { mutableStateOf(false) }
    // Keyed on the item, so the next item starts with no transition running and no slide.
    val changing = remember(itemId) { mutableStateOf(false) }
    val slide = remember(itemId) { Animatable(0f) }
    // Mirror of onNext going backwards: the previous item, then the previous account's first item,
    // since jumpAccount resets to 0, then dismissal.
    val previous = rememberUpdatedState {
                if (itemIndex > 0) state.jumpItem(itemIndex - 1)
                else if (state.accountIndex > 0) state.jumpAccount(state.accountIndex - 1)
                else onDismiss()
            }
    val rotation = remember(itemId) { mutableIntStateOf(0) }
    // Also keyed on the story object, so a refreshed story with the same id resets the counts to
    // zero until refreshEngagement returns.
    val engagement = remember(itemId, item) { mutableStateOf(PrivitecApiClient.StoryEngagement(0, 0, false)) }
    val likeBusy = remember(itemId) { mutableStateOf(false) }
    // tapJob, lastTapAt, lastTapPosition and heartScale are not keyed on the item, so they survive
    // a story change. This lets a pending tap be cancelled from any later story.
    val tapJob = remember { mutableStateOf<Job?>(null) }
    val lastTapAt = remember { mutableLongStateOf(0L) }
    val lastTapPosition = remember { mutableStateOf(Offset.Zero) }
    // Increased by likeStory before each like request. refreshEngagement compares against it to
    // discard answers that started earlier.
    val engagementRevision = remember(itemId) { mutableIntStateOf(0) }
    val heartScale = remember { Animatable(0f) }

    // Starts false and is set once by LaunchedEffect(Unit), which animates the viewer from 0.9
    // scale and 0 alpha to 1. With reduceMotion both values are 1 from the first frame.
    var shown by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (shown || reduceMotion) 1f else 0.9f)
    val alpha by animateFloatAsState(if (shown || reduceMotion) 1f else 0f)

    var text by remember(itemId) { mutableStateOf("") }
    // Not keyed on the item, so a reply still in flight keeps the field disabled after moving to
    // another story.
    var sending by remember { mutableStateOf(false) }
    var error by remember(itemId) { mutableStateOf(false) }
    var confirmDelete by remember(itemId) { mutableStateOf(false) }

    // On an item change or on leaving, the outgoing story's held flag is cleared.
    DisposableEffect(itemId) {
        onDispose {
            held.value = false
        }
    }
    DisposableEffect(Unit) { TapJobDisposable(tapJob) }
    // The players of the item (and of each retry) are made here and released when it changes or
    // the viewer leaves composition.
    DisposableEffect(itemId, retry.intValue) {
        // Only videos get a main player; photos leave it null and report readiness through
        // AsyncImage. Its media source uses the data source built by StoryMedia.dataSource.
        val player = if (!isVideo) null else ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(StoryMedia.dataSource(context))).build().apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // STATE_READY unblocks running. STATE_ENDED goes through the same guarded
                        // forward transition as a finished photo timer.
                        if (playbackState == Player.STATE_READY) ready.value = true
                        if (playbackState == Player.STATE_ENDED) advanceStory(scope, tapJob, changing, advanced, previous, slide, direction, viewportWidth, currentNext)
                    }
                    override fun onRenderedFirstFrame() { firstFrame.value = true }
                    // Any playback error flips failed, which stops running and shows the retry
                    // button.
                    override fun onPlayerError(error: PlaybackException) { failed.value = true }
                })
                setMediaItem(MediaItem.fromUri(item.mediaUrl))
                prepare()
            }
        // The music is clipped to [musicStartMs, musicStartMs + musicDurationMs] and looped.
        // Example: start 30000 and duration 15000 play 0:30–0:45 over and over.
        val music = item.musicUrl?.let { url ->
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.Builder().setUri(url).setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(item.musicStartMs)
                        .setEndPositionMs(item.musicStartMs + item.musicDurationMs)
                        .build()
                ).build())
                repeatMode = Player.REPEAT_MODE_ONE
                prepare()
            }
        }
        // Published into state so the playback effect and the TextureView update see the new
        // players. PlayersDisposable receives both the players and these states.
        videoPlayer.value = player
        musicPlayer.value = music
        PlayersDisposable(player, music, videoPlayer, musicPlayer)
    }

    // ── Lifecycle ──
    val lifecycle = LocalLifecycleOwner.current

    // Playback stops when the screen goes to the background.
    DisposableEffect(lifecycle, playing) {
        // This only clears playing on ON_PAUSE. Nothing here sets it back on resume; the music
        // button toggles it again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                playing.value = false
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }

    // The fetched engagement is dropped if a newer revision started or a like is in progress.
    suspend fun refreshEngagement() {
        // The revision is read before the request. If likeStory bumps it meanwhile, or a like is
        // still busy, the fetched counts are dropped so they cannot overwrite the like result.
        val revision = engagementRevision.intValue
        client.storyEngagement(item.id, currentUserId)?.let {
            if (revision == engagementRevision.intValue && !likeBusy.value) engagement.value = it
        }
    }

    LaunchedEffect(Unit) { shown = true }
    // Runs once per story, not per retry. It resets the bar, reports the view through onViewed and
    // loads likes and comments.
    LaunchedEffect(itemId) {
        progress.snapTo(0f)
        onViewed(itemId)
        refreshEngagement()
    }
    // The next story's media is fetched ahead, so it starts without waiting.
    val nextStory = current.items.getOrNull(itemIndex + 1) ?: accounts.getOrNull(state.accountIndex + 1)?.items?.firstOrNull()
    LaunchedEffect(nextStory?.id) { nextStory?.takeIf { it.mediaType == "VIDEO" }?.let { prefetchStory(context, it.mediaUrl) } }

    // The story runs only while nothing holds it: a finger, a sheet or dialog, or a transition.
    val running = playing.value && !held.value && !dragging.value && ready.value && !failed.value && !changing.value &&
        !showComments.value && !showReply.value && !showViewers.value && !showAudience.value && !confirmDelete
    // Re-applied whenever a player appears or running or mute changes. The music plays only when
    // running and unmuted, so the mute button silences the music track too.
    LaunchedEffect(videoPlayer.value, musicPlayer.value, running, muted.value) {
        videoPlayer.value?.let { it.volume = if (muted.value) 0f else 1f; it.playWhenReady = running }
        musicPlayer.value?.playWhenReady = running && !muted.value
    }
    // Restarts each time running flips. When running turns false the coroutine is cancelled, which
    // stops the photo animation at its current value.
    LaunchedEffect(itemId, retry.intValue, running) {
        if (!running) return@LaunchedEffect
        if (isVideo) {
            // A video's progress follows its player; its end advances through the listener above.
            while (isActive) {
                videoPlayer.value?.let { player ->
                    position.longValue = player.currentPosition
                    // The bar is position divided by duration, clamped. Example: 3000 of 12000 ms
                    // gives 0.25. A duration that is not positive, as before the duration is
                    // known, leaves the bar alone.
                    if (player.duration > 0) progress.snapTo((position.longValue.toFloat() / player.duration).coerceIn(0f, 1f))
                }
                delay(100)
            }
        } else {
            // A photo lasts as long as its music fragment, or 5 seconds without music.
            val duration = if (item.musicUrl != null) item.musicDurationMs else 5_000L
            // Only the remaining share of the time is animated, so a resume continues where it
            // stopped. Example: 5000 ms at progress 0.4 runs a 3000 ms tween.
            progress.animateTo(1f, tween(((1f - progress.value) * duration).toInt(), easing = LinearEasing))
            // Reached only when the animation completes; if running turns false first, animateTo
            // is cancelled and this line never runs.
            advanceStory(scope, tapJob, changing, advanced, previous, slide, direction, viewportWidth, currentNext)
        }
    }

    // usePlatformDefaultWidth = false lets the dialog fill the screen. A back press or outside
    // dismissal calls onDismiss.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha }
                .background(Color.Black)
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewportWidth.floatValue = it.width.toFloat() }
                    .graphicsLayer {
                        // The slide and the gesture pan are added together, and zoom scales the
                        // whole layer around its centre.
                        translationX = slide.value + pan.value.x
                        translationY = pan.value.y
                        scaleX = zoom.floatValue
                        scaleY = zoom.floatValue
                    }
                    .pointerInput(itemId) {
                        awaitEachGesture {
                            storyGestures(
                                isVideo, scope, onDismiss, tapJob, held, zoom, pan, dragging, changing, slide, advanced,
                                previous, direction, viewportWidth, currentNext, lastTapAt, lastTapPosition, likeBusy,
                                engagementRevision, client, item, currentUserId, heartScale, context, engagement,
                                floatingReaction, playing,
                            )
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                if (isVideo) {
                    AndroidView(
                        factory = { TextureView(it) },
                        update = { view -> videoPlayer.value?.setVideoTextureView(view) },
                        modifier = Modifier.fillMaxSize()
                    )
                    // The poster covers the video until its first frame is drawn.
                    if (!firstFrame.value && item.posterUrl != null) {
                        AsyncImage(model = item.posterUrl, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                    }
                } else {
                    AsyncImage(
                        model = item.mediaUrl,
                        contentDescription = item.caption.ifBlank { "История" },
                        contentScale = ContentScale.Fit,
                        onSuccess = { ready.value = true },
                        onError = { failed.value = true },
                        modifier = Modifier.fillMaxSize()
                    )
                }
                when {
                    // Failure takes priority over the spinner. The retry button increments the
                    // counter that rebuilds the players and resets the flags.
                    failed.value -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Не удалось загрузить историю", color = Color.White)
                        TextButton(onClick = { retry.intValue++ }) { Text("Повторить", color = Color(0xFFFFD700)) }
                    }
                    !ready.value -> CircularProgressIndicator(color = Color.White)
                }
                if (floatingReaction.value.isNotEmpty()) {
                    // Shows whichever emoji is floating, sized by heartScale, which likeStory or
                    // the reaction buttons animate.
                    Text(floatingReaction.value, fontSize = 96.sp, modifier = Modifier.scale(heartScale.value))
                }
            }

            // ── Верх: прогресс, автор, музыка, закрыть ──
            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    current.items.indices.forEach { index ->
                        LinearProgressIndicator(
                            progress = { if (index < itemIndex) 1f else if (index == itemIndex) progress.value else 0f },
                            modifier = Modifier.weight(1f).height(3.dp),
                            color = Color.White,
                            trackColor = Color.White.copy(alpha = 0.3f)
                        )
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AvatarWithGlow(item.name, size = 36f, onClick = { onOpenAuthor(item.userId) }, imageUrl = item.avatarUrl)
                    Text(
                        item.name,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f).padding(start = 8.dp).clickable { onOpenAuthor(item.userId) }
                    )
                    if (item.musicUrl != null) {
                        // This toggles playing, which is part of running, so the whole story
                        // pauses, not only the music.
                        IconButton(onClick = { playing.value = !playing.value }) { MusicIcon(playing) }
                    }
                    if (isVideo) {
                        IconButton(onClick = { muted.value = !muted.value }) {
                            Icon(if (muted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, "Звук", tint = Color.White)
                        }
                    }
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Закрыть", tint = Color.White) }
                }
            }

            // ── Низ: подпись, ответ, лайк, комментарии, просмотры ──
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.35f)).navigationBarsPadding().imePadding().padding(12.dp)
            ) {
                if (item.caption.isNotBlank()) Text(item.caption, color = Color.White, fontSize = 15.sp)
                if (showReply.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each button sends its emoji and disables all six until the request ends.
                        // On success it marks the emoji as chosen with a larger font and floats it
                        // for 700 ms at scale 1. On failure only the busy flag is cleared.
                        listOf("❤️", "🔥", "😂", "😮", "😢", "👏").forEach { emoji ->
                            TextButton(
                                onClick = {
                                    sendingReaction.value = true
                                    scope.launch {
                                        if (client.reactToStory(item.id, currentUserId, emoji)) {
                                            reaction.value = emoji
                                            floatingReaction.value = emoji
                                            heartScale.snapTo(1f)
                                            delay(700)
                                            floatingReaction.value = ""
                                        }
                                        sendingReaction.value = false
                                    }
                                },
                                enabled = !sendingReaction.value
                            ) { Text(emoji, fontSize = if (reaction.value == emoji) 26.sp else 20.sp) }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it; error = false },
                            modifier = Modifier.weight(1f),
                            enabled = !sending,
                            placeholder = { Text("Ответить ${item.name}…") },
                            isError = error,
                            maxLines = 3
                        )
                        // onReply reports back through a callback. Success clears the text, hides
                        // the row and shows a toast; failure shows the error line until the text
                        // is edited again.
                        IconButton(
                            onClick = {
                                sending = true
                                onReply(item, text) { ok ->
                                    sending = false
                                    if (ok) {
                                        text = ""
                                        showReply.value = false
                                        Toast.makeText(context, "Ответ отправлен", Toast.LENGTH_SHORT).show()
                                    } else {
                                        error = true
                                    }
                                }
                            },
                            enabled = text.isNotBlank() && !sending
                        ) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить ответ", tint = Color(0xFFFFD700)) }
                        IconButton(onClick = { showReply.value = false }) { Icon(Icons.Default.Close, "Скрыть ответ", tint = Color.Gray) }
                    }
                    if (error) Text("Не удалось отправить ответ", color = Color(0xFFFF7AA2), fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The author gets viewers, audience and delete controls; everyone else gets
                    // the reply button.
                    if (item.userId == currentUserId) {
                        TextButton(onClick = { showViewers.value = true }) {
                            Icon(Icons.Default.Visibility, null, tint = Color.White)
                            Text(" Просмотры", color = Color.White)
                        }
                        TextButton(onClick = { showAudience.value = true }, modifier = Modifier.weight(1f)) {
                            // The label is built from the current audience code and the number of
                            // chosen ids.
                            Text(storyAudienceLabel(audience.value, audienceIds.value.size), color = Color.White, maxLines = 1)
                        }
                        IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, "Удалить историю", tint = Color.White) }
                    } else {
                        TextButton(onClick = { showReply.value = true }, modifier = Modifier.weight(1f)) {
                            Text("Ответить…", color = Color.White)
                        }
                    }
                    // The like button asks for the opposite of the current state. Without
                    // animateFromTap the heart grows from its current scale rather than from zero.
                    IconButton(onClick = {
                        likeStory(scope, tapJob, likeBusy, engagementRevision, client, item, currentUserId, heartScale, context,
                            engagement, floatingReaction, animateFromTap = false, desired = !engagement.value.liked)
                    }) {
                        Icon(
                            if (engagement.value.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            if (engagement.value.liked) "Убрать лайк" else "Нравится",
                            tint = if (engagement.value.liked) Color(0xFFFF4D6D) else Color.White
                        )
                    }
                    Text("${engagement.value.likeCount}", color = Color.White)
                    IconButton(onClick = { showComments.value = true }) { Icon(Icons.Default.ChatBubbleOutline, "Комментарии", tint = Color.White) }
                    Text("${engagement.value.commentCount}", color = Color.White)
                }
            }
        }

        if (showComments.value) {
            // Comment changes refresh the counts, under the same revision check as every other
            // refresh.
            StoryCommentsSheet(item.id, currentUserId, onDismiss = { showComments.value = false }, onChanged = { scope.launch { refreshEngagement() } })
        }
        if (showViewers.value) {
            StoryViewersDialog(item.id, currentUserId) { showViewers.value = false }
        }
        if (showAudience.value) {
            // The picker's callback returns the client's result unchanged. The local audience is
            // updated only when it is true.
            StoryAudiencePicker(currentUserId, audience.value, audienceIds.value, onDismiss = { showAudience.value = false }) { code, ids ->
                client.updateStoryAudience(item.id, currentUserId, code, ids).also { ok ->
                    if (ok) { audience.value = code; audienceIds.value = ids }
                }
            }
        }
        if (confirmDelete) {
            // Deletion runs through onDelete's callback. A failure reports through onError. A
            // success removes the story from state, and the viewer closes if state.remove says
            // nothing is left.
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete = false
                        onDelete(item.id) { ok ->
                            if (!ok) onError("Не удалось удалить историю")
                            else if (!state.remove(item.id)) onDismiss()
                        }
                    }) { Text("Удалить", color = Color(0xFFFF7AA2)) }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
                title = { Text("Удалить историю?") },
                text = { Text("История исчезнет у всех, кто её ещё не посмотрел.") }
            )
        }
    }
}

// The slide animation, then the next or previous story.
internal fun navigateStory(
    scope: CoroutineScope,
    tapJob: MutableState<Job?>,
    transitioning: MutableState<Boolean>,
    advanced: MutableState<Boolean>,
    onPrevStory: State<() -> Unit>,
    slideOffset: Animatable<Float, AnimationVector1D>,
    navDirection: MutableIntState,
    contentWidthPx: MutableFloatState,
    onNextStory: State<() -> Unit>,
    forward: Boolean,
) {
    // Any pending single-tap action is cancelled first, so a tap that resolves later cannot act on
    // top of this move.
    tapJob.value?.cancel()
    // The changing flag blocks a second transition while the slide runs, and advanced makes
    // onNext fire at most once per story.
    if (transitioning.value || (forward && advanced.value)) return
    // Both flags belong to the current item; they start fresh only when the item actually changes.
    transitioning.value = true
    if (forward) advanced.value = true
    navDirection.intValue = if (forward) 1 else -1
    scope.launch {
        // Forward slides left by the content width and backward slides right, over 210 ms.
        // Example: width 1080 moves to −1080 when going forward.
        slideOffset.animateTo(if (forward) -contentWidthPx.floatValue else contentWidthPx.floatValue, tween(210, easing = FastOutSlowInEasing))
        // The callbacks are read through State at this point, so the newest onNext or previous
        // runs even if the item was recomposed during the slide.
        if (forward) onNextStory.value() else onPrevStory.value()
    }
}

/**
 * The forward-only form, used by the video's STATE_ENDED listener and the photo timer.
 */
internal fun advanceStory(
    scope: CoroutineScope,
    tapJob: MutableState<Job?>,
    transitioning: MutableState<Boolean>,
    advanced: MutableState<Boolean>,
    onPrevStory: State<() -> Unit>,
    slideOffset: Animatable<Float, AnimationVector1D>,
    navDirection: MutableIntState,
    contentWidthPx: MutableFloatState,
    onNextStory: State<() -> Unit>,
) = navigateStory(scope, tapJob, transitioning, advanced, onPrevStory, slideOffset, navDirection, contentWidthPx, onNextStory, forward = true)

/**
 * Suspends until the default spring brings the slide offset back to 0.
 */
internal suspend fun snapSlideBack(slideOffset: Animatable<Float, AnimationVector1D>) {
    slideOffset.animateTo(0f, spring())
}

internal fun likeStory(
    scope: CoroutineScope,
    tapJob: MutableState<Job?>,
    likeBusy: MutableState<Boolean>,
    engagementRevision: MutableIntState,
    apiClient: PrivitecApiClient,
    story: PrivitecApiClient.PrivitecStory,
    currentUserId: String,
    heartScale: Animatable<Float, AnimationVector1D>,
    context: Context,
    engagement: MutableState<PrivitecApiClient.StoryEngagement>,
    showFloatingReaction: MutableState<String>,
    animateFromTap: Boolean,
    desired: Boolean = true,
) {
    // Any pending tap job is cancelled, and a second like is ignored while one request is in
    // flight.
    tapJob.value?.cancel()
    if (likeBusy.value) return
    // Bumped before the request, so an engagement fetch already running finds a different revision
    // and drops its result.
    engagementRevision.intValue++
    likeBusy.value = true
    scope.launch {
        val updated = apiClient.likeStory(story.id, currentUserId, desired)
        likeBusy.value = false
        // On failure the shown counts stay as they were and only a toast is shown.
        if (updated == null) {
            Toast.makeText(context, "Не удалось сохранить лайк", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // The counts shown are exactly what the server returned, not a local guess.
        engagement.value = updated
        if (desired) {
            // A double tap makes the heart grow from nothing.
            if (animateFromTap) heartScale.snapTo(0f)
            showFloatingReaction.value = "❤️"
            // The heart grows to 1.35 in 120 ms, then settles at 1.0 on a bouncy spring with
            // damping 0.45. It stays 500 ms before it is hidden. An unlike skips the animation.
            heartScale.animateTo(1.35f, tween(120))
            heartScale.animateTo(1.0f, spring(0.45f))
            delay(500)
            showFloatingReaction.value = ""
        }
    }
}
