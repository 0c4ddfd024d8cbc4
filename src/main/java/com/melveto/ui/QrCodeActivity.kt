/*
 * Hosts a barcode scanner through zxing's CaptureManager, plus footer tabs and a description with
 * highlighted phrases. CaptureManager is created in onCreate, and every later lifecycle,
 * permission and state callback is forwarded to it. That ordering is required, because the
 * lateinit field is read in those callbacks. A decoded code is returned to the caller by
 * CaptureManager, while the number-code tab returns result code 15 instead.
 */
package com.melveto.ui

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.databinding.ActivityQrCodeBinding
import com.journeyapps.barcodescanner.CaptureManager

class QrCodeActivity : AppCompatActivity() {
    private lateinit var capture: CaptureManager
    private lateinit var binding: ActivityQrCodeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Highlights the QR tab as the current one.
        binding.bookliveFooterLayout.footerQrCode.setBackgroundColor(resources.getColor(R.color.booklive_main_bg_highlight))

        binding.bookliveCodeBack.setOnClickListener {
            finish()
        }

        // Result code telling the caller to switch to number-code input
        binding.bookliveFooterLayout.footerNumberCode.setOnClickListener {
            setResult(15)
            finish()
        }

        val qrcodeDesc = getString(R.string.qr_code_input)
        val spannableStringBuilder = SpannableStringBuilder(qrcodeDesc)

        // Colors the first occurrence of each phrase black; the end offsets are the phrase
        // lengths, for example 9 characters for "도서의 QR 코드". If a phrase is missing from the
        // string, indexOf gives -1 and setSpan throws.
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            qrcodeDesc.indexOf("도서의 QR 코드"),
            qrcodeDesc.indexOf("도서의 QR 코드") + 9,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            qrcodeDesc.indexOf("무료"),
            qrcodeDesc.indexOf("무료") + 2,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            qrcodeDesc.indexOf("다운로드"),
            qrcodeDesc.indexOf("다운로드") + 4,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Appended, so it follows any text the view already holds.
        binding.qrCodeDesc.append(spannableStringBuilder)

        capture = CaptureManager(this, binding.zxingBarcodeScanner)
        // Reads scan options from the launching intent and restores saved state; decode() then
        // starts a single scan.
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    /**
     * Lets CaptureManager react to the camera permission request it makes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view gets the key first, and the default handling runs only when the scanner
        // does not consume it.
        return binding.zxingBarcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }
}
