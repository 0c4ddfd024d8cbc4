package com.melveto.ui

import android.content.Intent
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
 * Started by AppSettingActivity ("callerActivity" 1): with the lock off it asks a new number twice
 * and answers RESULT_LOCK_BOOKSHELF with it ("lockPassword"); with the lock on the right number
 * answers RESULT_LOCK_PASS_RELEASE_SUCCESS; back answers RESULT_CANCELED.
 */
class LockNumberActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLockNumberBinding
    private lateinit var pref: Preference
    private var isSetting = false
    // The first entry of a new number, kept until it is entered again.
    private var newNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLockNumberBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pref = BookPlayer.instance.preference!!
        isSetting = intent.getIntExtra("callerActivity", 2) == CALLER_APP_SETTING

        binding.lockNumberMessage.setText(if (isSetting && !pref.lockBookshelfApp) R.string.lock_number_new else R.string.lock_number_input)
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
        if (isSetting && !pref.lockBookshelfApp) {
            newNumber(input)
            return
        }
        // No stored number means no lock to pass.
        val password = pref.lockPassword
        if (password.isNullOrEmpty() || password == input) {
            setResult(if (isSetting) BookPlayer.RESULT_LOCK_PASS_RELEASE_SUCCESS else BookPlayer.RESULT_LOCK_PASS_SUCCESS)
            finish()
        } else {
            binding.lockNumberInput.setText("")
            binding.lockNumberMessage.setText(R.string.lock_number_incorrect)
        }
    }

    private fun newNumber(input: String) {
        binding.lockNumberInput.setText("")
        val first = newNumber
        when {
            first == null -> {
                newNumber = input
                binding.lockNumberMessage.setText(R.string.lock_number_again)
            }
            first == input -> {
                setResult(BookPlayer.RESULT_LOCK_BOOKSHELF, Intent().putExtra("lockPassword", input))
                finish()
            }
            else -> {
                newNumber = null
                binding.lockNumberMessage.setText(R.string.lock_number_incorrect)
            }
        }
    }

    override fun onBackPressed() {
        setResult(if (isSetting) RESULT_CANCELED else BookPlayer.RESULT_CLOSE_APP)
        finish()
    }

    companion object {
        /** "callerActivity" of AppSettingActivity; InitActivity passes 2. */
        const val CALLER_APP_SETTING = 1
    }
}
