/*
 * Screen where the user types a number code. Pressing the keyboard's Go or Done key returns the
 * text under the extra "number_code" with RESULT_MOVE_PREV_BOOK. The QR footer tab returns
 * RESULT_PAGEVIEW_CHANGED with no data, and the back button and back key return no result. The
 * soft keyboard is forced open on creation, and every exit calls hideKeyboard before finish.
 */
package com.melveto.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.melveto.booklive.R
import com.melveto.bookplayer.databinding.ActivityBookliveCodeBinding

class BookLiveCodeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBookliveCodeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBookliveCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Gives the number-code footer tab the highlight background.
        binding.bookliveFooterLayout.footerNumberCode.setBackgroundColor(resources.getColor(R.color.booklive_main_bg_highlight))
        binding.bookliveCodeBack.setOnClickListener {
            hideKeyboard()
            finish()
        }
        binding.bookliveFooterLayout.footerQrCode.setOnClickListener {
            setResult(ActivityResult.RESULT_PAGEVIEW_CHANGED)
            hideKeyboard()
            finish()
        }

        // Colors three words of the description black. Each end offset (3, 2, 4) is the character
        // length of the searched word, so the string resource must contain all three words.
        val string = getString(R.string.number_code_input)
        val spannableStringBuilder = SpannableStringBuilder(string)
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            string.indexOf("도서의"),
            string.indexOf("도서의") + 3,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            string.indexOf("무료"),
            string.indexOf("무료") + 2,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            string.indexOf("다운로드"),
            string.indexOf("다운로드") + 4,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // append adds the colored text after whatever text numberCodeDesc already has.
        binding.numberCodeDesc.append(spannableStringBuilder)

        // Returning true consumes every editor action, so only Go and Done submit. The text is
        // passed as typed, even when empty.
        binding.numberCodeInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                val intent = Intent()
                intent.putExtra("number_code", binding.numberCodeInput.text.toString())
                setResult(ActivityResult.RESULT_MOVE_PREV_BOOK, intent)
                hideKeyboard()
                finish()
            }
            true
        }

        binding.numberCodeInput.requestFocus()
        val keyboard = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why each exit
        // path calls hideKeyboard first.
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Like the back button, this finishes without setResult, so the caller sees RESULT_NOTHING.
     */
    override fun onBackPressed() {
        hideKeyboard()
        finish()
    }

    /**
     * toggleSoftInput flips the keyboard's current state, so this closes it only while it is still
     * open from onCreate.
     */
    private fun hideKeyboard() {
        val keyboard = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
    }
}
