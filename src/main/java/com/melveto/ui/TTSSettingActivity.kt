/*
 * Lets the reader choose the TTS voice and reading speed and applies each choice at once. The
 * radio group maps each button to a (language, speaker) pair, and the seek bar maps its steps onto
 * a speed in percent. Each change is stored through Preference.ttsSave and then passed to the
 * running ttsPlayer, if there is one. Initial checks and progress are set before the listeners are
 * attached, so opening the screen saves nothing.
 */
package com.melveto.ui

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityTtsSettingBinding

/**
 * TTS settings of the reader's TTS menu: the voice (language 0 Korean voices 1 and 10, language 1
 * the English voice once downloaded) and the reading speed (60..500 percent in steps of 20). Each
 * change is saved and handed to the running TTS player.
 */
class TTSSettingActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTtsSettingBinding
    private lateinit var pref: Preference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTtsSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pref = BookPlayer.instance.preference!!

        binding.ttsSettingTitle.setText(R.string.tts_setting_title)
        binding.ttsSettingBack.setOnClickListener { finish() }
        binding.ttsSpeakerTitle.setText(R.string.tts_setting_speaker)
        binding.ttsSpeakerMinjun.setText(R.string.tts_speaker_minjun)
        binding.ttsSpeakerHeajin.setText(R.string.tts_speaker_heajin)
        binding.ttsSpeakerRichard.setText(R.string.tts_speaker_richard)
        binding.ttsSpeedTitle.setText(R.string.tts_setting_speed)
        // The English voice can only be chosen after it has been downloaded.
        binding.ttsSpeakerRichard.visibility = if (pref.isTtsSpkRichadDownload) View.VISIBLE else View.GONE

        // Language 1 wins whatever the speaker; otherwise speaker 10 selects the second button and
        // any other value selects the first.
        when {
            pref.ttsLang == 1 -> binding.ttsSpeakerRichard.isChecked = true
            pref.ttsSpk == 10 -> binding.ttsSpeakerHeajin.isChecked = true
            else -> binding.ttsSpeakerMinjun.isChecked = true
        }
        binding.ttsSpeakerGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.tts_speaker_minjun -> changeSpeaker(0, 1)
                R.id.tts_speaker_heajin -> changeSpeaker(0, 10)
                R.id.tts_speaker_richard -> changeSpeaker(1, 1)
            }
        }

        // (500 - 60) / 20 = 22 steps.
        binding.ttsSpeedSeek.max = (MAX_SPEED - MIN_SPEED) / SPEED_STEP
        // Integer division rounds down: a stored 250 gives step 9, so the thumb sits at 240 while
        // the text still reads x2.5. A stored 30 is first raised to 60, which is step 0.
        binding.ttsSpeedSeek.progress = (pref.ttsSpeed.coerceIn(MIN_SPEED, MAX_SPEED) - MIN_SPEED) / SPEED_STEP
        setSpeedText(pref.ttsSpeed)
        binding.ttsSpeedSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the label follows the drag; the speed is saved once, when the finger lifts.
                setSpeedText(MIN_SPEED + progress * SPEED_STEP)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changeSpeed(MIN_SPEED + seekBar.progress * SPEED_STEP)
            }
        })
    }

    private fun setSpeedText(speed: Int) {
        // A percent is shown as a factor: 240 becomes "x2.4".
        binding.ttsSpeedText.text = "x${speed / 100f}"
    }

    private fun changeSpeaker(lang: Int, spk: Int) {
        // Unchanged choices cause neither a save nor a call to the player.
        if (pref.ttsLang == lang && pref.ttsSpk == spk) return
        pref.ttsLang = lang
        pref.ttsSpk = spk
        pref.ttsSave()
        // The preference is already saved, so a player error shows a toast but the new voice stays
        // stored.
        try {
            BookPlayer.instance.ttsPlayer?.changeSpeaker(lang, spk)
        } catch (e: Exception) {
            BookPlayer.showToast(this, e.message ?: getString(R.string.app_error_raise), Toast.LENGTH_SHORT)
        }
    }

    private fun changeSpeed(speed: Int) {
        // Same guard as changeSpeaker: an unchanged speed saves nothing.
        if (pref.ttsSpeed == speed) return
        pref.ttsSpeed = speed
        pref.ttsSave()
        BookPlayer.instance.ttsPlayer?.setSpeed(speed)
    }

    companion object {
        private const val MIN_SPEED = 60
        private const val MAX_SPEED = 500
        private const val SPEED_STEP = 20
    }
}
