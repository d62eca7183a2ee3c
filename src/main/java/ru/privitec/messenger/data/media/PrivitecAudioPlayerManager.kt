package ru.privitec.messenger.data.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Один плеер на всё приложение: голосовые и аудио из чатов играют через него, а
 * PrivitecAudioPlayerWidget показывает его состояние.
 */
object PrivitecAudioPlayerManager {
    private val speeds = listOf(1f, 1.5f, 2f)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    private val _track = MutableStateFlow<AudioTrackInfo?>(null)
    val track: StateFlow<AudioTrackInfo?> = _track.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _currentPosMs = MutableStateFlow(0)
    val currentPosMs: StateFlow<Int> = _currentPosMs.asStateFlow()
    private val _durationMs = MutableStateFlow(0)
    val durationMs: StateFlow<Int> = _durationMs.asStateFlow()
    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()
    private val _isExpanded = MutableStateFlow(false)
    val isExpanded: StateFlow<Boolean> = _isExpanded.asStateFlow()

    /**
     * Запускает трек (url или путь к файлу). Тот же трек ещё раз ставит на паузу или продолжает.
     */
    fun play(context: Context, url: String, title: String? = null, subtitle: String? = null) {
        if (_track.value?.url == url && player != null) {
            togglePlayPause()
            return
        }
        stop()
        _track.value = AudioTrackInfo(url, title, subtitle)
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(context.applicationContext, Uri.parse(url))
                setOnPreparedListener { mp ->
                    _durationMs.value = mp.duration.coerceAtLeast(0)
                    mp.start()
                    applySpeed(mp)
                    _isPlaying.value = true
                    startTicker()
                }
                setOnCompletionListener {
                    _isPlaying.value = false
                    _currentPosMs.value = 0
                }
                setOnErrorListener { _, _, _ ->
                    stop()
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            stop()
        }
    }

    fun togglePlayPause() {
        val mp = player ?: return
        runCatching {
            if (mp.isPlaying) {
                mp.pause()
                _isPlaying.value = false
            } else {
                mp.start()
                applySpeed(mp)
                _isPlaying.value = true
                startTicker()
            }
        }
    }

    fun seekTo(positionMs: Int) {
        val mp = player ?: return
        val target = positionMs.coerceIn(0, _durationMs.value.coerceAtLeast(0))
        runCatching { mp.seekTo(target) }
        _currentPosMs.value = target
    }

    fun seekBy(deltaMs: Int) = seekTo(_currentPosMs.value + deltaMs)

    /** 1x → 1.5x → 2x → 1x. */
    fun cycleSpeed() {
        val next = speeds[(speeds.indexOf(_playbackSpeed.value) + 1) % speeds.size]
        _playbackSpeed.value = next
        player?.let { applySpeed(it) }
    }

    fun setExpanded(expanded: Boolean) {
        _isExpanded.value = expanded
    }

    fun stop() {
        ticker?.cancel()
        ticker = null
        runCatching { player?.apply { if (isPlaying) stop(); release() } }
        player = null
        _track.value = null
        _isPlaying.value = false
        _currentPosMs.value = 0
        _durationMs.value = 0
        _isExpanded.value = false
    }

    // A speed set on a paused MediaPlayer starts it, so the speed is applied only while playing.
    private fun applySpeed(mp: MediaPlayer) {
        runCatching { if (mp.isPlaying) mp.playbackParams = mp.playbackParams.setSpeed(_playbackSpeed.value) }
    }

    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive && _isPlaying.value) {
                player?.let { mp -> runCatching { _currentPosMs.value = mp.currentPosition } }
                delay(250)
            }
        }
    }
}
