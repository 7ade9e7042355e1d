package app.core

import android.media.AudioManager
import android.media.MediaActionSound
import android.media.MediaPlayer
import android.media.ToneGenerator
import java.io.File
import java.math.BigDecimal
import rhen.taxiandroid.protocol.tariff.TaxometrSounds

/**
 * The app's signals: platform tones, the camera shutter click, and a tariff's own sound files.
 * While muted only the shutter click sounds.
 */
class SoundPlayer(private val volume: Int) {
    private var muted = false
    private var stoyanIdx = -1
    private var tones: ToneGenerator? = null
    private var player: MediaPlayer? = null
    private val shutter by lazy { MediaActionSound() }

    fun setMuted(value: Boolean) {
        muted = value
        if (value) stopSound()
    }

    /**
     * The stand whose free-order list is on screen, -1 when none.
     */
    fun setStoyanIdx(idx: Int) {
        stoyanIdx = idx
    }

    /**
     * Plays a sound file; nothing when no file is named or it is missing.
     */
    fun play(sound: String?) {
        if (muted || sound == null || !File(sound).exists()) return
        stopSound()
        player = MediaPlayer().apply {
            setDataSource(sound)
            setOnCompletionListener { it.release(); if (player === it) player = null }
            prepare()
            start()
        }
    }

    fun playTariffChange() = tone(ToneGenerator.TONE_PROP_BEEP2, 500)

    fun playTripEnd(
        @Suppress("UNUSED_PARAMETER") cost: BigDecimal,
        @Suppress("UNUSED_PARAMETER") totalCost: BigDecimal,
        @Suppress("UNUSED_PARAMETER") currencyCode: String,
        sounds: TaxometrSounds?
    ) {
        if (sounds?.tripEnd != null && File(sounds.tripEnd).exists()) play(sounds.tripEnd) else tone(ToneGenerator.TONE_PROP_ACK, 600)
    }

    /**
     * The free-order count grew. Not while a stand's list shows the orders itself.
     */
    fun playFreeOrderSound(enabled: Boolean) {
        if (enabled && stoyanIdx < 0) tone(ToneGenerator.TONE_PROP_BEEP, 400)
    }

    /**
     * The alert for a new order; it rings until stopSound or three seconds pass.
     */
    fun playNewOrder() = tone(ToneGenerator.TONE_SUP_RINGTONE, 3000)

    fun playShutterSound() = shutter.play(MediaActionSound.SHUTTER_CLICK)

    fun stopSound() {
        tones?.stopTone()
        player?.let {
            player = null
            it.stop()
            it.release()
        }
    }

    private fun tone(type: Int, durationMs: Int) {
        if (muted) return
        val generator = tones ?: ToneGenerator(AudioManager.STREAM_MUSIC, volume).also { tones = it }
        generator.startTone(type, durationMs)
    }
}
