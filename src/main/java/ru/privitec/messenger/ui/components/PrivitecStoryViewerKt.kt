package ru.privitec.messenger.ui.components

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.network.PrivitecApiClient

@Composable
fun PrivitecStoryViewer(
    story: PrivitecApiClient.PrivitecStory,
    nextStory: PrivitecApiClient.PrivitecStory,
    onClose: () -> Unit,
    onNext: () -> Unit,
    onPrevious: (() -> Unit)? = null,
    onOpenAuthor: () -> Unit,
    storyIndex: Int,
    storyCount: Int,
    currentUserId: String,
    onDeleted: (String) -> Unit,
    onReply: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { PrivitecApiClient() }

    // ── Состояния ──
    val previous = rememberUpdatedState(onPrevious)
    // Held through rememberUpdatedState so the coroutine started in navigate calls the latest
    // callback, not the one from the first composition.
    val currentNext = rememberUpdatedState(onNext)

    var playing by remember { mutableStateOf(true) }
    var advanced by remember { mutableStateOf(false) }
    var changing by remember { mutableStateOf(false) }
    var direction by remember { mutableIntStateOf(0) }
    var viewportWidth by remember { mutableFloatStateOf(0f) }
    val slide = remember { Animatable(0f) }
    var engagement by remember { mutableStateOf(api.previewStoryEngagement(story)) }
    var engagementRevision by remember { mutableIntStateOf(0) }
    var floatingReaction by remember { mutableStateOf("") }
    var likeBusy by remember { mutableStateOf(false) }
    var tapJob by remember { mutableStateOf<Job?>(null) }
    val heartScale = remember { Animatable(0f) }

    var shown by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (shown) 1f else 0.9f)
    val alpha by animateFloatAsState(if (shown) 1f else 0f)

    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }

    // ── Lifecycle ──
    val lifecycle = LocalLifecycleOwner.current

    // Playback stops when the screen goes to the background.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                playing = false
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Removing the observer on dispose or lifecycle-owner change keeps the callback from
        // outliving this composition.
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    // ── ФУНКЦИИ ──

    fun navigate(forward: Boolean) {
        // Cancelling the pending tap job stops a delayed single-tap action from firing after
        // navigation has started.
        tapJob?.cancel()
        // The changing flag blocks a second transition while the slide runs, and advanced makes
        // onNext fire at most once per viewer.
        if (changing || (forward && advanced)) return
        // Without a previous story the slide just springs back into place.
        if (!forward && previous.value == null) {
            scope.launch { slide.animateTo(0f, spring()) }
            return
        }
        changing = true
        if (forward) advanced = true
        direction = if (forward) 1 else -1
        scope.launch {
            // The slide moves one full width opposite to the direction of travel; with a width of
            // 1080, forward ends at -1080.
            slide.animateTo(if (forward) -viewportWidth else viewportWidth, tween(210, easing = FastOutSlowInEasing))
            if (forward) currentNext.value() else previous.value?.invoke()
        }
    }

    fun advance() = navigate(true)

    fun like(desired: Boolean) {
        tapJob?.cancel()
        if (likeBusy) return
        // Bumping the revision makes any refresh already in flight discard its result.
        engagementRevision++
        likeBusy = true
        scope.launch {
            val updated = api.likeStory(story.id, currentUserId, desired)
            // Cleared before the null check so a failed request still allows another like.
            likeBusy = false
            if (updated == null) {
                Toast.makeText(context, "Не удалось сохранить лайк", Toast.LENGTH_SHORT).show()
                return@launch
            }
            engagement = updated
            if (desired) {
                floatingReaction = "❤️"
                heartScale.animateTo(1.35f, tween(120))
                heartScale.animateTo(1.0f, spring(0.45f))
                delay(500)
                floatingReaction = ""
            }
        }
    }

    // Keyed on story.id so the closure is rebuilt with the current story's id.
    val refreshEngagement: () -> Unit = remember(story.id) {
        {
            scope.launch {
                val revision = engagementRevision
                val loaded = api.getStoryEngagement(story.id, currentUserId)
                // A load is applied only if no like started after the request began and none is in
                // flight, so an older server snapshot cannot overwrite a fresher like result.
                if (loaded != null && revision == engagementRevision && !likeBusy) {
                    engagement = loaded
                }
            }
        }
    }
}
