/*
 * Wraps an Android TextToSpeech engine behind three Compose-observable fields: availability,
 * degradedReason and mediaVolumeMuted. Construction starts the engine, and its asynchronous init
 * callback moves availability from Preparing to Ready or Unavailable. speak depends on that state,
 * and onInitFinished replays text requested during Preparing. release is idempotent, and its
 * released flag also silences a late init callback.
 */
package com.brivafen.child.ui.english

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivafen.child.service.Diagnostics
import java.util.Locale
import java.util.UUID

/**
 * 中文合成朗读控制器。用 TextToSpeech(Context) 创建引擎。
 *
 * TTS init 异步：回调 SUCCESS 且 setLanguage 非负才 Ready，否则降级为只看文字。
 * init 期间 speak() 暂存 pending（pendingText，只留最新一条）→ ready 后自动 flush。
 * release() 标记 released 并 shutdown engine。
 *
 * 单队列：朗读期间点新条目会打断旧条。
 */
class ChineseTtsController(context: Context) {

    private companion object {
        /** 语速 0.9：比正常 1.0 稍慢。 */
        const val SPEECH_RATE = 0.9f
    }

    private val appContext: Context = context.applicationContext
    /**
     * A missing audio service leaves this null, and refreshMediaVolume then treats the volume as
     * 1, so the muted flag stays false.
     */
    private val audioManager: AudioManager? =
        runCatching { appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }.getOrNull()
    private var engine: TextToSpeech? = null
    private var released = false

    // speak() 在 engine 未 ready 时暂存；只留最新一条。
    private var pendingText: String? = null

    var availability by mutableStateOf(TtsAvailability.Preparing)
        private set
    var degradedReason by mutableStateOf<String?>(null)
        private set

    /** TTS 可用但系统媒体音量为 0 时为 true（此时听不见）。 */
    var mediaVolumeMuted by mutableStateOf(false)
        private set

    fun refreshMediaVolume() {
        // Example: a media stream volume of 0 sets muted to true; any positive volume clears it.
        runCatching { mediaVolumeMuted = (audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 1) <= 0 }
            .onFailure { Diagnostics.swallowed("英语报词/读取媒体音量", it) }
    }

    init {
        runCatching {
            // If the init callback sees engine still null, onInitFinished marks the controller
            // unavailable rather than waiting.
            engine = TextToSpeech(appContext) { status -> onInitFinished(status) }
        }.onFailure { e ->
            markUnavailable("语音初始化失败：${e.javaClass.simpleName}", e)
        }
    }

    /**
     * 朗读 [text]（trim 后非空才读）。空串/仅空白丢弃（不进 pending）。Ready → 立即
     * speak；Preparing → 暂存 pending（只留最新）；Unavailable/无 engine → 直接返回。
     */
    fun speak(text: String) {
        val s = text.trim()
        if (s.isEmpty()) return
        if (released) return
        when (availability) {
            TtsAvailability.Unavailable -> return
            // Example: speak("a") then speak("b") during Preparing makes only "b" play once Ready.
            TtsAvailability.Preparing -> { pendingText = s; return }
            TtsAvailability.Ready -> {}
        }
        val engine = this.engine ?: return
        refreshMediaVolume()  // 读前复查媒体音量
        runCatching {
            // QUEUE_FLUSH：新的朗读打断正在读的。
            engine.speak(s, TextToSpeech.QUEUE_FLUSH, null, "zh-${UUID.randomUUID()}")
        }.onFailure { e ->
            Diagnostics.swallowed("英语报词/TTS 播报", e)
        }
    }

    /** 打断当前朗读。 */
    fun stop() {
        runCatching { engine?.stop() }
    }

    fun release() {
        // The released flag also makes later speak calls and a late onInitFinished return early.
        if (released) return
        released = true
        pendingText = null
        runCatching { engine?.stop() }
        runCatching { engine?.shutdown() }
        engine = null
    }

    private fun onInitFinished(status: Int) {
        if (released) return
        if (status != TextToSpeech.SUCCESS) {
            markUnavailable("手机缺少中文语音，已改为只看文字")
            return
        }
        val engine = engine ?: run {
            markUnavailable("手机缺少中文语音，已改为只看文字")
            return
        }
        val langResult = runCatching {
            // 走媒体通道，跟随媒体音量。
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            engine.setSpeechRate(SPEECH_RATE)
            engine.setPitch(1.0f)
            // 优先 CHINESE，不支持再试简体中文；都不支持则降级。
            val setRes = engine.setLanguage(Locale.CHINESE)
            // LANG_AVAILABLE is 0, so the negative missing-data and not-supported codes trigger
            // the simplified-Chinese retry, and any non-negative result is kept.
            if (setRes < TextToSpeech.LANG_AVAILABLE) engine.setLanguage(Locale.SIMPLIFIED_CHINESE)
            else setRes
        }
        // The return inside the inline onFailure leaves onInitFinished itself, so getOrThrow runs
        // only on success.
        val finalRes = langResult.onFailure { e ->
            markUnavailable("手机缺少中文语音，已改为只看文字", e); return
        }.getOrThrow()
        if (finalRes < TextToSpeech.LANG_AVAILABLE) {
            markUnavailable("手机缺少中文语音，已改为只看文字")
            return
        }
        availability = TtsAvailability.Ready
        degradedReason = null
        refreshMediaVolume()  // 就绪时检查一次媒体音量
        Diagnostics.breadcrumb("英语报词/TTS 就绪")
        // 补播 init 期间暂存的 pending。
        pendingText?.let {
            pendingText = null
            speak(it)
        }
    }

    /**
     * The engine is not shut down here; later speak calls return early, so any pending text is
     * never played.
     */
    private fun markUnavailable(reason: String, cause: Throwable? = null) {
        availability = TtsAvailability.Unavailable
        degradedReason = reason
        Diagnostics.breadcrumb("英语报词/TTS 不可用，降级为只看文字", reason)
        if (cause != null) Diagnostics.swallowed("英语报词/TTS 初始化", cause)
    }
}
