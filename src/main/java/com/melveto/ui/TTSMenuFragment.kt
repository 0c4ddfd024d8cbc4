/*
 * Shows the text-to-speech controls of the EPUB menu, sends button taps to the host
 * EpubMenuActivity, and keeps the play button in step with playback state. The fragment must be
 * attached to an EpubMenuActivity. onCreateView inflates the binding, wires the listeners, shows
 * the current speed from the shared Preference, and registers a receiver on the activity for
 * TTS_STATE_CHANGED; onDestroyView releases both. On each broadcast the receiver reads the
 * player's current command and passes it to setTTSPlayBtn, which swaps the icon and label or asks
 * the activity to recheck state.
 */
package com.melveto.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.NaviTtsMenuBinding

class TTSMenuFragment : Fragment() {
    private var _binding: NaviTtsMenuBinding? = null
    private lateinit var pref: Preference
    /**
     * Non-null accessor, valid only between onCreateView and onDestroyView; reading it outside
     * that window throws.
     */
    private val binding get() = _binding!!
    private lateinit var epubNavi: EpubMenuActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException under any other host activity; every control acts
        // through this reference.
        epubNavi = context as EpubMenuActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _binding = NaviTtsMenuBinding.inflate(inflater, container, false)
        // Throws if the BookPlayer singleton has no preference loaded yet.
        pref = BookPlayer.instance.preference!!

        binding.playBtn.setOnClickListener {
            // Command 2 pauses playback, command 4 resumes it
            when (epubNavi.ttsCommand()) {
                2 -> ttsPause()
                4 -> ttsResume()
            }
        }

        binding.speakerBtn.setOnClickListener {
            epubNavi.speakerMenu()
        }

        binding.speedTouchLayout.setOnClickListener {
            epubNavi.speedMenu()
        }

        binding.speedBtn.setOnClickListener {
            epubNavi.speedMenu()
        }

        // Speed is stored as a percentage, so a stored 150 shows as "x1.5".
        setSpeedText("x${pref.ttsSpeed / 100f}")

        binding.settingBtn.setOnClickListener {
            startActivity(Intent(activity, TTSSettingActivity::class.java))
        }
        registerTTSBroadcast()
        return binding.root
    }

    @SuppressLint("ResourceType")
    private fun getStyledDrawableId(attr: Int): Int {
        val ta = requireContext().theme.obtainStyledAttributes(
            intArrayOf(
                attr
            )
        )
        // Gives -1 when the theme does not define the attribute; the TypedArray is recycled right
        // after reading.
        val resId = ta.getResourceId(0, -1)
        ta.recycle()
        return resId
    }

    private fun ttsResume() {
        epubNavi.ttsResume()
    }

    private fun ttsPause() {
        epubNavi.ttsPause()
    }

    fun setSpeedText(text: String) {
        binding.speedBtn.text = text
    }

    private val ttsPlayerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Throws if no TTS player exists when the broadcast arrives.
            val ttsPlayer = BookPlayer.instance.ttsPlayer!!
            setTTSPlayBtn(ttsPlayer.command)
        }
    }

    private fun registerTTSBroadcast() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("TTS_STATE_CHANGED")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
        if (BookPlayer.hasAndroid13()) {
            epubNavi.registerReceiver(
                ttsPlayerReceiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            epubNavi.registerReceiver(ttsPlayerReceiver, intentFilter)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // The receiver is registered on the activity, not the fragment, so it is removed here to
        // match its registration in onCreateView; otherwise it would outlive the view it updates.
        epubNavi.unregisterReceiver(ttsPlayerReceiver)
    }

    fun setTTSPlayBtn(state: Int) {
        // State 3 requests a state check, 4 shows the play button, anything else the pause button
        when (state) {
            3 -> {
                epubNavi.checkTTSState()
                epubNavi.initFragment()
            }
            4 -> {
                binding.playBtn.setImageResource(getStyledDrawableId(R.attr.tts_play))
                binding.playBtnText.setText(R.string.play)
            }
            else -> {
                binding.playBtn.setImageResource(getStyledDrawableId(R.attr.tts_pause))
                binding.playBtnText.setText(R.string.pause)
            }
        }
    }
}
