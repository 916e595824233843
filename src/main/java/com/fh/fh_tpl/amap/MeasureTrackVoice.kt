/*
 * Wraps one TextToSpeech engine, built on the application context. speak adds to the queue, or
 * flushes it when interrupt is set, and uses the text as the utterance id. Disabling only blocks
 * new calls to speak; stop silences speech already playing.
 */
package com.fh.fh_tpl.amap

import android.content.Context
import android.speech.tts.TextToSpeech

/** Speaks the track's announcements with Android's TextToSpeech while enabled. */
class MeasureTrackVoice(context: Context) {
    private var enabled = true
    private val tts = TextToSpeech(context.applicationContext) {}

    fun speak(text: String, interrupt: Boolean = false) {
        if (!enabled) return
        tts.speak(text, if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, text)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun stop() {
        tts.stop()
    }

    fun shutdown() {
        tts.shutdown()
    }
}
