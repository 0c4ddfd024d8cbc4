package com.melveto.ui

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityLockNumberBinding

/**
 * Number lock of the app (pref.lockBookshelfApp). Started by InitActivity ("callerActivity" 2):
 * the right number answers RESULT_LOCK_PASS_SUCCESS so InitActivity goes on starting the app,
 * back answers RESULT_CLOSE_APP and the app closes.
 */
class LockNumberActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLockNumberBinding
    private lateinit var pref: Preference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLockNumberBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pref = BookPlayer.instance.preference!!

        binding.lockNumberMessage.setText(R.string.lock_number_input)
        binding.lockNumberOk.setText(com.radaee.viewlib.R.string.confirm)
        binding.lockNumberOk.setOnClickListener { checkNumber() }
        binding.lockNumberInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkNumber()
                true
            } else false
        }
        binding.lockNumberInput.requestFocus()
    }

    private fun checkNumber() {
        val input = binding.lockNumberInput.text.toString()
        if (input.isEmpty()) {
            binding.lockNumberMessage.setText(R.string.lock_number_input)
            return
        }
        // No stored number means no lock to pass.
        val password = pref.lockPassword
        if (password.isNullOrEmpty() || password == input) {
            setResult(BookPlayer.RESULT_LOCK_PASS_SUCCESS)
            finish()
        } else {
            binding.lockNumberInput.setText("")
            binding.lockNumberMessage.setText(R.string.lock_number_incorrect)
        }
    }

    override fun onBackPressed() {
        setResult(BookPlayer.RESULT_CLOSE_APP)
        finish()
    }
}
