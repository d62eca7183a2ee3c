/*
 * Shows one media item full screen (a video, a sticker, or, for any other type, an image), with
 * swipe paging, pinch and double-tap zoom, auto-advance, an optional clipped soundtrack and fading
 * top and bottom control bars. Zoom scale and pan offset are state objects shared by the
 * transformable modifier, the graphics layer and detectDoubleTapZoom. A soundtrack MediaPlayer is
 * created in a DisposableEffect, published to state, and then watched by a polling effect that
 * stops it at the clip end. Video position is polled separately into the slider. Closing always
 * goes through closeAnimated, which hides the viewer first and calls onDismiss 190 ms later.
 * Helpers below format times and save the media to Downloads.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.rememberCoroutineScope
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privitec.messenger.data.files.PrivitecFileStorage
import ru.privitec.messenger.ui.theme.cyberLime
import ru.privitec.messenger.ui.theme.electricCyan
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textSecondary
import ru.privitec.messenger.ui.theme.textWhite
import java.util.Locale

/**
 * Branches on exact mediaType strings: "VIDEO" gets a VideoView, "STICKER" gets a square sticker
 * box, and any other value falls through to the zoomable image branch. When onAutoAdvance is null,
 * a video loops and completion or errors close the viewer. When it is set, the end of a video, a
 * video error or the image timer hands over to it instead.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PrivitecMediaViewerDialog(
    mediaUrl: String,
    mediaType: String,
    fileName: String? = null,
    caption: String? = null,
    senderName: String? = null,
    senderAvatar: String? = null,
    soundtrackUrl: String? = null,
    soundtrackStartMs: Long = 0L,
    soundtrackDurationMs: Long = 10_000L,
    imageAutoCloseMs: Long? = null,
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onAutoAdvance: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // Kept for the Toasts raised from media listeners and for the download and sticker-save
    // helpers.
    val context = LocalContext.current
    // Scope tied to this composition; it runs the delayed dismiss and the sticker save, so both
    // are cancelled if the dialog leaves composition first.
    val coroutineScope = rememberCoroutineScope()
    
    // Held as a State object, not only as a delegate, because detectDoubleTapZoom receives
    // scaleState and offsetState and writes to them directly.
    val scaleState = remember { mutableFloatStateOf(1f) }
    var scale by scaleState
    val offsetState = remember { mutableStateOf(Offset.Zero) }
    var offset by offsetState

    // Starts true because both video listeners call start() as soon as the video is prepared.
    var isPlaying by remember { mutableStateOf(true) }
    var videoViewRef by remember { mutableStateOf<VideoView?>(null) }
    // Keyed on mediaUrl, so a new item starts out loading again if it is a video. For other types
    // it is false and the overlay never shows.
    var isVideoLoading by remember(mediaUrl) { mutableStateOf(mediaType == "VIDEO") }
    var currentPosition by remember { mutableIntStateOf(0) }
    // A nonzero placeholder keeps the slider range 0..1000 valid until the VideoView reports a
    // real duration.
    var duration by remember { mutableIntStateOf(1000) }
    
    // The state holder itself is passed to saveFavoriteSticker so that it can flip the saved icon
    // after the save completes.
    val isStickerSavedState = remember { mutableStateOf(false) }
    var isStickerSaved by isStickerSavedState

    // The soundtrack state changes only by listener callbacks, the clip watcher and the two toggle
    // buttons, and a change in either player or playing restarts the clip watcher.
    var soundtrackPlaying by remember { mutableStateOf(false) }
    var soundtrackPositionMs by remember { mutableIntStateOf(0) }
    var soundtrackPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    // False on the first frame so the pop-in animation runs from 0.94 scale and 0 alpha up to 1.
    // Setting it false again plays the pop-out.
    var viewerShown by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(true) }

    // Mirrors the swipe accumulator while dragging and is reset to 0 on release. The 120 ms tween
    // then slides the content back.
    var dragOffsetX by remember { mutableFloatStateOf(0f) }
    val animatedOffsetX by animateFloatAsState(dragOffsetX, tween(120), label = "animatedOffsetX")

    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    // Screen width sizes the sticker box; screen height caps the video height at 85 %.
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    // Applied to the whole root box, so controls and content scale together. The damping below 1
    // gives a slight overshoot on entry.
    val viewerScale by animateFloatAsState(
        targetValue = if (viewerShown) 1f else 0.94f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 420f),
        label = "story-pop-scale"
    )
    val viewerAlpha by animateFloatAsState(
        targetValue = if (viewerShown) 1f else 0f,
        animationSpec = tween(190),
        label = "story-pop-alpha"
    )

    // Lets the image timer and the VideoView listeners, which outlive a single composition, call
    // the newest callback without restarting the effects.
    val latestOnAutoAdvance by rememberUpdatedState(onAutoAdvance)
    // Remembered on the scope and onDismiss, so a new onDismiss yields a new lambda. The dialog,
    // the close and delete buttons and the video listeners all share it.
    val closeAnimated: () -> Unit = remember(coroutineScope, onDismiss) {
        {
            viewerShown = false
            coroutineScope.launch {
                // Let the pop-out animation play before the dialog goes away
                delay(190)
                onDismiss()
            }
        }
    }

    // Runs once after the first composition, turning viewerShown on so the enter animation has a
    // start state to animate from.
    LaunchedEffect(Unit) {
        viewerShown = true
    }

    // Each new item starts unzoomed, centred, with no swipe offset, position 0 and playing.
    // isStickerSaved is not part of this reset.
    LaunchedEffect(mediaUrl) {
        scale = 1f
        offset = Offset.Zero
        dragOffsetX = 0f
        currentPosition = 0
        isPlaying = true
    }

    // Restarts per item. For example, with imageAutoCloseMs = 5000 on an IMAGE, after 5 s it
    // advances, or closes when no auto-advance callback is set. The IMAGE match ignores case,
    // while rendering uses exact strings, so a type such as "PHOTO" renders as an image but gets
    // no timer.
    LaunchedEffect(mediaUrl, mediaType, imageAutoCloseMs) {
        if (mediaType.equals("IMAGE", true) && imageAutoCloseMs != null) {
            delay(imageAutoCloseMs)
            (latestOnAutoAdvance ?: closeAnimated).invoke()
        }
    }

    // One player exists per soundtrack URL, start and duration. Changing any of them disposes the
    // old player first and builds a new one. A null or blank URL creates nothing, and disposal
    // then only clears the playing flag.
    DisposableEffect(soundtrackUrl, soundtrackStartMs, soundtrackDurationMs) {
        if (!soundtrackUrl.isNullOrBlank()) {
            runCatching {
                // Everything up to prepareAsync runs inside runCatching, so a bad URL or an
                // illegal state is caught without crashing the composition.
                MediaPlayer().apply {
                    soundtrackPlayer = this
                    // The player is published to state before setDataSource, so a throw here has
                    // to release and clear it again in onFailure. Otherwise the UI and the clip watcher would
                    // hold a player that was never prepared.
                    setDataSource(soundtrackUrl)
                    // Set before preparing, which MediaPlayer requires for audio attributes to
                    // take effect.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    // Once prepared, playback jumps to the clip start, clamped so a negative start
                    // becomes 0, and setting soundtrackPlaying wakes the clip watcher below.
                    setOnPreparedListener {
                        isLooping = false
                        seekTo(soundtrackStartMs.coerceAtLeast(0L).toInt())
                        start()
                        soundtrackPlaying = true
                    }
                    // Natural end of the file; clearing the flag lets the watcher loop exit.
                    setOnCompletionListener { soundtrackPlaying = false }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    setOnErrorListener { _, _, _ ->
                        soundtrackPlaying = false
                        Toast.makeText(context, "Не удалось загрузить музыку истории", Toast.LENGTH_SHORT).show()
                        true
                    }
                    // Asynchronous prepare keeps network buffering off the main thread; playback
                    // starts from the prepared listener.
                    prepareAsync()
                }
            }.onFailure { soundtrackPlayer?.release(); soundtrackPlayer = null }
        }
        // Stops only if the flag says it is playing, then resets and releases. The whole chain is
        // wrapped so that a player in an error state cannot throw during dispose.
        onDispose {
            runCatching {
                soundtrackPlayer?.apply { if (soundtrackPlaying) stop(); reset(); release() }
            }
            // Cleared outside runCatching so the flag is reset even if releasing failed.
            soundtrackPlaying = false
        }
    }

    // Plays the soundtrack only within its clip window, then rewinds to the clip start
    LaunchedEffect(soundtrackPlayer, soundtrackPlaying, soundtrackStartMs, soundtrackDurationMs) {
        // No player yet means nothing to watch. The effect relaunches once the player is
        // published, because soundtrackPlayer is a key.
        val player = soundtrackPlayer ?: return@LaunchedEffect
        // The window length is clamped to 200..10000 ms. For example, start 3000 with duration
        // 15000 gives end 13000; duration 50 gives end 3200.
        val endMs = soundtrackStartMs + soundtrackDurationMs.coerceIn(200L, 10_000L)
        while (soundtrackPlaying) {
            // Treats passing the end, a stopped player, or any exception from a released player as
            // finished.
            val finished = runCatching { player.currentPosition >= endMs || !player.isPlaying }.getOrDefault(true)
            // Published every tick for the elapsed-time label in the soundtrack card.
            soundtrackPositionMs = runCatching { player.currentPosition }.getOrDefault(0)
            // Pausing and seeking back to the clip start means the next press of play replays the
            // same window from its beginning.
            if (finished) {
                runCatching {
                    player.pause()
                    player.seekTo(soundtrackStartMs.coerceAtLeast(0L).toInt())
                }
                // Changing this key relaunches the effect, but the loop condition is then false,
                // so the relaunch exits immediately.
                soundtrackPlaying = false
                break
            }
            // Polls about 12 times a second, so playback may run up to about 80 ms past endMs.
            delay(80)
        }
    }

    // Runs forever while the type is VIDEO, until a key changes or the dialog leaves composition.
    // It samples only while the view is playing, so a paused position stays where the slider left
    // it.
    LaunchedEffect(videoViewRef, isPlaying, mediaType) {
        if (mediaType == "VIDEO") {
            while (true) {
                videoViewRef?.let { vv ->
                    try {
                        if (vv.isPlaying) {
                            currentPosition = vv.currentPosition
                            // VideoView reports a non-positive duration before it is prepared.
                            // Ignoring that keeps the 1000 placeholder and a valid slider range.
                            if (vv.duration > 0) duration = vv.duration
                        }
                    } catch (e: Exception) {}
                }
                // A 300 ms sampling interval, which is enough for the mm:ss labels.
                delay(300)
            }
        }
    }

    // Full width and drawing behind system bars let the dark background cover the whole screen.
    // Back presses and outside taps also go through the animated close.
    Dialog(
        onDismissRequest = closeAnimated,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The outer layer applies the pop animation and owns the two gestures that work over every
        // media type: single tap and horizontal swipe.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF101116))
                .scale(viewerScale)
                .alpha(viewerAlpha)
                .pointerInput(Unit) {
                    // Toggles both control bars. Images also toggle them through the single-tap
                    // callback of detectDoubleTapZoom.
                    detectTapGestures(
                        onTap = { showControls = !showControls }
                    )
                }
                .pointerInput(mediaUrl, scale > 1.05f) {
                    // The accumulator lives inside this pointerInput block, which is keyed on the
                    // URL, so it starts at zero for each item. Zoomed, no swipe is detected, so no
                    // finger of a pinch is consumed before it reaches the zoom.
                    var swipeAccumulatedX = 0f
                    // Because the key includes the zoom test, this block restarts when zoom
                    // crosses 1.05. Detection is installed only in the unzoomed case, and is
                    // dropped once zoomed.
                    if (scale <= 1.05f) detectDragGestures(
                        onDragEnd = {
                            val threshold = 200f
                            when {
                                // The threshold is in pixels. For example, an accumulated +250
                                // goes to the previous item and −250 to the next; +150 triggers
                                // neither, and the content just animates back.
                                swipeAccumulatedX > threshold && scale <= 1.05f -> {
                                    onPrevious?.invoke()
                                }
                                swipeAccumulatedX < -threshold && scale <= 1.05f -> {
                                    onNext?.invoke()
                                }
                            }
                            swipeAccumulatedX = 0f
                            dragOffsetX = 0f
                        },
                        onDragCancel = {
                            swipeAccumulatedX = 0f
                            dragOffsetX = 0f
                        },
                        onDrag = { change, dragAmount ->
                            if (scale <= 1.05f) {
                                // Only moves that are more horizontal than vertical count and are
                                // consumed. Mostly vertical movement is ignored and left for other
                                // handlers.
                                if (kotlin.math.abs(dragAmount.x) > kotlin.math.abs(dragAmount.y)) {
                                    swipeAccumulatedX += dragAmount.x
                                    dragOffsetX = swipeAccumulatedX
                                    change.consume()
                                }
                            } else {
                                // Keeps the content in place if zoom rose above 1.05 while the
                                // block was still running.
                                dragOffsetX = 0f
                            }
                        }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {

            // The translated layer carries every media type, so the current item follows the
            // finger during a swipe.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(translationX = animatedOffsetX),
                contentAlignment = Alignment.Center
            ) {
                if (mediaType == "VIDEO") {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The factory runs once per AndroidView. Later item changes for videos are
                        // handled by the update block through the URL stored in the tag.
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    // The tag stores which URL the view is bound to, so update can
                                    // tell when the item changed.
                                    tag = mediaUrl
                                    setVideoURI(Uri.parse(mediaUrl))
                                    setOnPreparedListener { mp ->
                                        isVideoLoading = false
                                        // A video with no follow-up loops; with auto-advance it
                                        // plays once and the completion listener moves on.
                                        mp.isLooping = (onAutoAdvance == null)
                                        // The story soundtrack replaces the video's own audio
                                        if (!soundtrackUrl.isNullOrBlank()) mp.setVolume(0f, 0f)
                                        // Playback starts as soon as the video is prepared, which
                                        // keeps isPlaying true from the start.
                                        mp.start()
                                        isPlaying = true
                                    }
                                    setOnCompletionListener {
                                        // Reached only when the video is not looping, that is when
                                        // onAutoAdvance was set at creation time.
                                        if (onAutoAdvance != null) onAutoAdvance.invoke()
                                        else closeAnimated()
                                    }
                                    setOnErrorListener { _, _, _ ->
                                        isVideoLoading = false
                                        Toast.makeText(context, "Не удалось загрузить видео истории", Toast.LENGTH_SHORT).show()
                                        if (onAutoAdvance != null) onAutoAdvance.invoke()
                                        else closeAnimated()
                                        // Marks the error as handled so VideoView shows no error
                                        // dialog of its own.
                                        true
                                    }
                                    // Publishing the view starts the position-polling effect and
                                    // enables the slider and the play button.
                                    videoViewRef = this
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(max = screenHeight * 0.85f),
                            update = { vv ->
                                if (vv.tag != mediaUrl) {
                                    // Rebinds the existing view to the new URL and shows the
                                    // loading overlay until it prepares.
                                    vv.tag = mediaUrl
                                    isVideoLoading = true
                                    vv.setVideoURI(Uri.parse(mediaUrl))
                                }
                                vv.setOnPreparedListener { mp ->
                                    isVideoLoading = false
                                    // The listeners are set again on every update and replace
                                    // those from the factory. They read latestOnAutoAdvance and
                                    // the current soundtrackUrl, not the values captured when the
                                    // view was built.
                                    mp.isLooping = (latestOnAutoAdvance == null)
                                    if (!soundtrackUrl.isNullOrBlank()) mp.setVolume(0f, 0f)
                                    mp.start()
                                    isPlaying = true
                                }
                                vv.setOnCompletionListener {
                                    // Same completion rule as in the factory, but driven by the
                                    // latest callback.
                                    if (latestOnAutoAdvance != null) latestOnAutoAdvance?.invoke()
                                    else closeAnimated()
                                }
                                vv.setOnErrorListener { _, _, _ ->
                                    isVideoLoading = false
                                    // Same handling as the factory's error listener: toast, then
                                    // advance or close, and report the error as handled.
                                    Toast.makeText(context, "Не удалось загрузить видео истории", Toast.LENGTH_SHORT).show()
                                    if (latestOnAutoAdvance != null) latestOnAutoAdvance?.invoke()
                                    else closeAnimated()
                                    true
                                }
                            }
                        )
                    }
                } else if (mediaType == "STICKER") {
                    // Matches any URL that ends in .mp4 or contains "video" anywhere, including in
                    // a path or query.
                    val isVideoSticker = mediaUrl.endsWith(".mp4") || mediaUrl.contains("video")
                    // 82 % of the screen width, capped at 340 dp. For example, 360 dp gives 295.2
                    // dp, and 480 dp would give 393.6 dp, so it is capped at 340 dp.
                    val stickerSize = (screenWidth * 0.82f).coerceAtMost(340.dp)
                    
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(stickerSize)
                                .clip(RoundedCornerShape(24.dp))
                                .border(2.dp, neonYellow, RoundedCornerShape(24.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isVideoSticker) {
                                // Starts at 1 and is updated from the prepared listener once the
                                // real frame size is known.
                                val videoScale = remember(mediaUrl) { mutableFloatStateOf(1f) }
                                // The factory and the scale state are remembered per URL, and the
                                // AndroidView is keyed on it (it runs its factory only once), so a
                                // new sticker URL builds a fresh VideoView instead of reusing one
                                // bound to the old file.
                                val videoFactory = remember(mediaUrl, videoScale) {
                                    { ctx: Context ->
                                        VideoView(ctx).apply {
                                            // Asks for no audio focus, so the sticker does not
                                            // request focus from whatever audio is already
                                            // playing.
                                            setAudioFocusRequest(android.media.AudioManager.AUDIOFOCUS_NONE)
                                            setVideoURI(Uri.parse(mediaUrl))
                                            setOnPreparedListener { mp ->
                                                val w = mp.videoWidth.toFloat()
                                                val h = mp.videoHeight.toFloat()
                                                if (w > 0 && h > 0) {
                                                    val ratio = w / h
                                                    // Scales by long side over short side so the fitted
                                                    // video fills the square box, and the clip crops the
                                                    // overflow. For example, 640×360 gives 1.78, 360×640
                                                    // gives 1/0.5625 = 1.78, and a square frame stays at
                                                    // 1.
                                                    videoScale.floatValue = if (ratio > 1f) ratio else if (ratio > 0) 1f / ratio else 1f
                                                }
                                                // Video stickers always loop with full volume,
                                                // whatever soundtrack or auto-advance is configured.
                                                mp.isLooping = true
                                                mp.setVolume(1f, 1f)
                                                mp.start()
                                            }
                                        }
                                    }
                                }
                                // Keying on the URL disposes the old AndroidView and builds a new
                                // one with the new factory when the sticker changes.
                                key(mediaUrl) { AndroidView(
                                    factory = videoFactory,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .graphicsLayer {
                                            scaleX = videoScale.floatValue
                                            scaleY = videoScale.floatValue
                                        }
                                        .clip(RoundedCornerShape(24.dp))
                                ) }
                            } else {
                                // These URL schemes are drawn by PrivitecLottieEmoji instead of
                                // being loaded as images.
                                if (mediaUrl.startsWith("emoji:") || mediaUrl.startsWith("lottie:")) {
                                    PrivitecLottieEmoji(
                                        emojiOrLottie = mediaUrl,
                                        modifier = Modifier.align(Alignment.Center),
                                        size = 200.dp,
                                        fallbackFontSize = 96.sp
                                    )
                                } else {
                                    val model = remember(mediaUrl) {
                                        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://") || mediaUrl.startsWith("content://")) {
                                            mediaUrl
                                        } else {
                                            val path = if (mediaUrl.startsWith("file://")) mediaUrl.removePrefix("file://") else mediaUrl
                                            val file = java.io.File(path)
                                            if (file.exists()) file else mediaUrl
                                        }
                                    }
                                    // Crop fills the rounded square, trimming non-square stickers.
                                    AsyncImage(
                                        model = model,
                                        contentDescription = "Стикер",
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(24.dp)),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // The image zoom container; the swipe in the outer layer works only while
                    // scale stays at or below 1.05.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            // Unzoomed, a one-finger drag is left unconsumed for the swipe between items; zoomed,
                            // it moves the image here.
                            .transformable(rememberTransformableState { zoom, pan, _ ->
                                    val newScale = (scale * zoom).coerceIn(1f, 4f)
                                    // Zoom is clamped to 1..4. For example, scale 3 with a pinch
                                    // factor of 1.5 gives 4.5, which is stored as 4.
                                    scale = newScale
                                    // Pan accumulates only while zoomed. Returning to 1 recentres
                                    // the image so it cannot stay shifted off screen.
                                    if (newScale > 1f) offset += pan
                                    else offset = Offset.Zero
                            }, canPan = { scale > 1f }),
                        contentAlignment = Alignment.Center
                    ) {
                        // Scale and offset are applied in the graphics layer, so the image is not
                        // measured or loaded again while zooming.
                        AsyncImage(
                            model = mediaUrl,
                            contentDescription = "Фото",
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer(
                                    scaleX = scale,
                                    scaleY = scale,
                                    translationX = offset.x,
                                    translationY = offset.y
                                )
                                // Double tap zooms; the single tap keeps showing and hiding the controls.
                                .pointerInput(Unit) { detectDoubleTapZoom(scaleState, offsetState) { showControls = !showControls } },
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }

            // Drawn after the media so it sits on top, and shown only until the current video
            // prepares or fails.
            if (mediaType == "VIDEO" && isVideoLoading) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xCC171920))
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp), color = neonYellow, strokeWidth = 3.dp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Shown in place of any video frame until the prepared or error listener
                    // clears isVideoLoading.
                    Text(text = "Загружаем историю…", color = textWhite, fontSize = 12.sp)
                }
            }

            // Slides in from above its own height and fades, toggled together with the bottom bar
            // by showControls.
            AnimatedVisibility(
                visible = showControls,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(tween(160)) + slideInVertically(initialOffsetY = { -it }),
                exit = fadeOut(tween(140)) + slideOutVertically(targetOffsetY = { -it })
            ) {
                // The gradient fades from nearly opaque at the top to transparent, so the text
                // stays readable over bright media.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFF0D0D14).copy(alpha = 0.95f),
                                    Color.Transparent
                                )
                            )
                        )
                        .padding(start = 16.dp, end = 16.dp, top = 40.dp, bottom = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Weight 1 gives the sender block the leftover width after the action buttons,
                    // so a long name is ellipsized instead of pushing the buttons off screen.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.weight(1f)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF2B2B36)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows the avatar image when one is given, or the first letter of the
                            // sender name on a grey circle.
                            if (!senderAvatar.isNullOrBlank()) {
                                AsyncImage(
                                    model = senderAvatar,
                                    contentDescription = "Аватар пользователя",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else {
                                // A null name falls back to "U"; an empty name yields an empty
                                // initial.
                                val name = senderName ?: "U"
                                Text(
                                    text = name.take(1).uppercase(),
                                    color = textSecondary,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp
                                )
                            }
                        }

                        Spacer(modifier = Modifier.width(12.dp))

                        Column {
                            // Without a sender name, a fixed placeholder title is shown.
                            Text(
                                text = senderName ?: "Системный файл",
                                color = textWhite,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // A file name takes priority as the subtitle; stickers without one get
                            // a fixed label, and other types show no subtitle.
                            if (!fileName.isNullOrBlank()) {
                                Text(
                                    text = fileName,
                                    color = textSecondary,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            } else if (mediaType == "STICKER") {
                                Text(
                                    text = "Стикер",
                                    color = textSecondary,
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }

                    // Stickers get a soundtrack toggle and a save button; every other type gets
                    // the download button. Delete and close follow for all types.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (mediaType == "STICKER") {
                            // This toggle resumes from wherever the player stopped, without the
                            // clip-start seek done by the bottom card's button.
                            if (soundtrackUrl != null && soundtrackUrl.isNotBlank()) {
                                IconButton(
                                    onClick = {
                                        val player = soundtrackPlayer
                                        runCatching {
                                            // Does nothing until the player exists, and
                                            // runCatching absorbs state errors from a player that
                                            // is not yet prepared.
                                            if (player != null) {
                                                if (soundtrackPlaying) {
                                                    player.pause()
                                                    soundtrackPlaying = false
                                                } else {
                                                    player.start()
                                                    soundtrackPlaying = true
                                                }
                                            }
                                        }
                                    },
                                    modifier = Modifier.padding(4.dp)
                                ) {
                                    Icon(
                                        imageVector = if (soundtrackPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                        contentDescription = if (soundtrackPlaying) "Пауза" else "Воспроизвести звуковую дорожку",
                                        tint = neonYellow,
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            }
                            // Once saved, further taps only show a toast instead of saving again.
                            IconButton(
                                onClick = {
                                    if (isStickerSaved) {
                                        Toast.makeText(context, "Стикер уже сохранён в ваше облако!", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // Runs on the composition scope, so leaving the viewer
                                        // cancels a save that is still in progress.
                                        coroutineScope.launch { saveFavoriteSticker(context, fileName, mediaUrl, isStickerSavedState) }
                                    }
                                },
                                modifier = Modifier.padding(4.dp)
                            ) {
                                Icon(
                                    imageVector = if (isStickerSaved) Icons.Default.CheckCircle else Icons.Default.AddPhotoAlternate,
                                    contentDescription = if (isStickerSaved) "Сохранено" else "Сохранить стикер",
                                    tint = if (isStickerSaved) cyberLime else electricCyan,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        } else {
                            // A missing file name is replaced by a generic name whose extension
                            // matches the type.
                            val downloadName = fileName ?: if (mediaType == "VIDEO") "story_video.mp4" else "story_photo.jpg"
                            // Starts the download straight from the click handler; the helper
                            // below decides between DownloadManager and a local copy.
                            IconButton(
                                onClick = {
                                    downloadMediaToDevice(context, mediaUrl, downloadName)
                                },
                                modifier = Modifier.padding(4.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CloudDownload,
                                    contentDescription = "Скачать",
                                    tint = cyberLime,
                                    modifier = Modifier.size(36.dp)
                                )
                            }
                        }

                        // Rendered only when the caller allows deletion. The delete callback runs
                        // first, then the viewer closes with the animation.
                        if (onDelete != null) {
                            IconButton(
                                onClick = {
                                    onDelete()
                                    closeAnimated()
                                },
                                modifier = Modifier.padding(4.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = "Удалить",
                                    tint = Color(0xFFFF5252),
                                    modifier = Modifier.size(28.dp)
                                )
                            }
                        }

                        // The close button uses the same animated path as back presses and the end
                        // of media.
                        IconButton(
                            onClick = closeAnimated,
                            modifier = Modifier.padding(4.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Закрыть",
                                tint = textWhite,
                                modifier = Modifier.size(30.dp)
                            )
                        }
                    }
                }
            }

            // Mirrors the top bar but slides up from the bottom, and its padding clears the
            // navigation bar.
            AnimatedVisibility(
                visible = showControls,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(tween(160)) + slideInVertically(initialOffsetY = { it }),
                exit = fadeOut(tween(140)) + slideOutVertically(targetOffsetY = { it })
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color(0xFF0D0D14).copy(alpha = 0.98f)
                                )
                            )
                        )
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 12.dp)
                ) {
                    // The caption is omitted when it is null or blank.
                    if (!caption.isNullOrBlank()) {
                        Text(
                            text = caption,
                            color = textWhite,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }

                    // Only images and stickers get this card. With a video, the soundtrack still
                    // plays from the effect above, but it has no controls here.
                    if (!soundtrackUrl.isNullOrBlank() && mediaType != "VIDEO") {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 10.dp)
                                .clip(RoundedCornerShape(18.dp)),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF161623).copy(alpha = 0.94f))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Ignores taps before the player has been created.
                                IconButton(
                                    onClick = {
                                        val player = soundtrackPlayer ?: return@IconButton
                                        runCatching {
                                            if (soundtrackPlaying) {
                                                player.pause()
                                                soundtrackPlaying = false
                                            } else {
                                                // If the position is before the clip start (for
                                                // example, right after creation), it jumps to the
                                                // start, so play always stays inside the clip
                                                // window.
                                                if (player.currentPosition < soundtrackStartMs) player.seekTo(soundtrackStartMs.toInt())
                                                player.start()
                                                // Setting the flag relaunches the clip watcher,
                                                // which will pause again at the clip end.
                                                soundtrackPlaying = true
                                            }
                                        }
                                    },
                                    modifier = Modifier.size(38.dp)
                                ) {
                                    Icon(
                                        imageVector = if (soundtrackPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                        contentDescription = if (soundtrackPlaying) "Пауза музыки" else "Воспроизвести музыку",
                                        tint = neonYellow
                                    )
                                }
                                Icon(Icons.Default.MusicNote, contentDescription = null, tint = electricCyan, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(5.dp))
                                Text(
                                    text = "Музыка истории • 10 сек",
                                    color = textWhite,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Spacer(modifier = Modifier.weight(1f))
                                // Shows time elapsed inside the clip. For example, start 3000 with
                                // position 7400 gives 4400 ms, shown as 00:04; positions before
                                // the start show 00:00.
                                Text(
                                    text = formatViewerTime((soundtrackPositionMs - soundtrackStartMs).coerceAtLeast(0).toInt()),
                                    color = textSecondary,
                                    fontSize = 10.sp
                                )
                            }
                        }
                    }

                    // Video gets position, slider, duration and play/pause; other types show their
                    // type label, centred.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        if (mediaType == "VIDEO") {
                            Text(
                                text = formatViewerTime(currentPosition),
                                color = textSecondary,
                                fontSize = 10.sp,
                                modifier = Modifier.width(35.dp),
                                textAlign = TextAlign.Center
                            )

                            // Dragging updates the label at once and seeks the view on every
                            // change. The poller overwrites currentPosition only while the video
                            // plays.
                            Slider(
                                value = currentPosition.toFloat(),
                                onValueChange = { newValue ->
                                    currentPosition = newValue.toInt()
                                    videoViewRef?.seekTo(newValue.toInt())
                                },
                                valueRange = 0f..duration.toFloat(),
                                colors = SliderDefaults.colors(
                                    thumbColor = electricCyan,
                                    activeTrackColor = electricCyan,
                                    inactiveTrackColor = Color.DarkGray
                                ),
                                modifier = Modifier.weight(1f).padding(horizontal = 2.dp).height(20.dp)
                            )

                            Text(
                                text = formatViewerTime(duration),
                                color = textSecondary,
                                fontSize = 10.sp,
                                modifier = Modifier.width(35.dp),
                                textAlign = TextAlign.Center
                            )

                            // Drives the view directly. If the video is paused, the poller stops
                            // updating the position.
                            IconButton(
                                onClick = {
                                    videoViewRef?.let { vv ->
                                        if (isPlaying) {
                                            vv.pause()
                                            isPlaying = false
                                        } else {
                                            vv.start()
                                            isPlaying = true
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .padding(start = 4.dp)
                                    .size(34.dp)
                            ) {
                                Icon(
                                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
                                    tint = neonYellow,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        } else {
                            // Equal weights on both sides centre the type label in the row.
                            Spacer(modifier = Modifier.weight(1f))
                            Text(
                                text = mediaType,
                                color = neonYellow,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(end = 8.dp)
                            )
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Truncates to whole seconds and formats as zero-padded minutes and seconds, with minutes
 * uncapped. For example, 125400 gives 125 s and 02:05, 3600000 gives 60:00, and a negative input
 * clamps to 00:00.
 */
private fun formatViewerTime(ms: Int): String {
    val seconds = (ms / 1000).coerceAtLeast(0)
    val mins = seconds / 60
    val secs = seconds % 60
    // Formats with the default locale, so the digits follow the device settings.
    return String.format(Locale.getDefault(), "%02d:%02d", mins, secs)
}

/**
 * The name is sanitised first. Web URLs are queued with the system DownloadManager into
 * Downloads/PrivitecMessenger, and anything else is copied as a local file. Synchronous failures,
 * such as the enqueue itself, are caught by the outer block.
 */
fun downloadMediaToDevice(context: Context, mediaUrl: String, fileName: String) {
    try {
        // The sanitised name is used both as the remote destination and as the local copy's name.
        val safeFileName = PrivitecFileStorage.safeFileName(fileName)
        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
            // The name returned here is used both in the destination path and in the toast, so the
            // user sees the name that was actually requested.
            val availableName = PrivitecFileStorage.availableName(context, safeFileName)
            val request = android.app.DownloadManager.Request(Uri.parse(mediaUrl)).apply {
                setTitle("PRIVITEC: $safeFileName")
                setDescription("Загрузка в Загрузки/PrivitecMessenger")
                // The notification stays visible during the download and remains after it
                // completes.
                setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "PrivitecMessenger/" + availableName)
            }
            // The enqueue returns immediately. Failures in the transfer itself appear only in the
            // system notification, not in this catch.
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            dm.enqueue(request)
            Toast.makeText(context, "Скачивание в Загрузки/PrivitecMessenger: ${availableName}", Toast.LENGTH_SHORT).show()
        } else {
            // Local files are copied into Downloads off the main thread
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                try {
                    // Runs on the IO dispatcher. Any exception it throws is turned into the error
                    // toast below.
                    PrivitecFileStorage.copyToDownloads(context, mediaUrl, safeFileName)
                    // Toasts must be shown on the main thread, so each outcome switches back
                    // before displaying it.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Сохранено в Загрузки/PrivitecMessenger", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Shows the exception message in a long toast, matching the handler for
                    // synchronous failures.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Ошибка сохранения: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Catches synchronous failures such as name sanitising, request building or the enqueue
        // itself.
        Toast.makeText(context, "Ошибка сохранения: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * PrivitecMediaViewerDialog again with the same arguments, drawn into the given composer: the form
 * PrivitecMediaViewerDialogRecompose calls. The recorded change and default masks are not needed
 * here, as the call passes every argument.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun privitecMediaViewerDialogRecompose(
    mediaUrl: String, mediaType: String, fileName: String?, caption: String?, senderName: String?,
    senderAvatar: String?, soundtrackUrl: String?, soundtrackStartMs: Long, soundtrackDurationMs: Long,
    imageAutoCloseMs: Long?, onPrevious: (() -> Unit)?, onNext: (() -> Unit)?, onAutoAdvance: (() -> Unit)?,
    onDelete: (() -> Unit)?, onDismiss: () -> Unit, changed: Int, changed1: Int, default: Int,
    composer: androidx.compose.runtime.Composer, force: Int
): Any? {
    // Captures every argument so the dialog is rebuilt exactly as it was last called, optional
    // callbacks included.
    val content: @Composable () -> Unit = {
        PrivitecMediaViewerDialog(
            mediaUrl, mediaType, fileName, caption, senderName, senderAvatar, soundtrackUrl, soundtrackStartMs,
            soundtrackDurationMs, imageAutoCloseMs, onPrevious, onNext, onAutoAdvance, onDelete, onDismiss
        )
    }
    // The lambda is invoked directly with the given composer and force value as its two arguments.
    // The Unit it produces is returned as Any?.
    return (content as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, force)
}
