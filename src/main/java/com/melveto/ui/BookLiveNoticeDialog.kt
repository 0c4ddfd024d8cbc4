/*
 * Translucent notice dialog over a 60% dimmed background. Tapping its confirm text stores the
 * checkbox state as the "don't show" preference, saves it, and closes the dialog.
 */
package com.melveto.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager

import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.DialogBookliveNoticeBinding

class BookLiveNoticeDialog(context: Context) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
    private lateinit var pref: Preference
    private lateinit var binding: DialogBookliveNoticeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        val lp = WindowManager.LayoutParams()
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        lp.dimAmount = 0.6f
        window!!.attributes = lp

        binding = DialogBookliveNoticeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        super.onCreate(savedInstanceState)

        // The global BookPlayer preference must already exist, or the !! throws during creation.
        pref = BookPlayer.getInstance().preference!!
        binding.confirmText.setOnClickListener { saveCheck() }
    }

    private fun saveCheck() {
        // save() follows the setter so the choice persists. The dialog is dismissed whether or not
        // the box is checked.
        pref.setDontShowB2BDialog(binding.noticeDontshow.isChecked)
        pref.save()
        dismiss()
    }
}
