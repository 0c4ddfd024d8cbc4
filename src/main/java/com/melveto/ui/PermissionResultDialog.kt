/*
 * Shows a dialog that reports whether the storage, phone-state and camera permissions were
 * granted. Each result becomes an allowed or denied label in a matching color. The storage row is
 * hidden when BookPlayer.hasAndroid10() is true. The dialog cannot be cancelled, so its close
 * button is the only way out, and that button hands control back to InitActivity.init().
 */
package com.melveto.ui

import android.app.Dialog
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.databinding.PermissionResultBinding

class PermissionResultDialog(private val context: InitActivity) {
    private lateinit var binding: PermissionResultBinding
    /**
     * Created once with the activity as context and reused by showPopup.
     */
    private val dialog = Dialog(context)

    fun showPopup(
        storagePermissionAllowed: Boolean,
        phoneStatePermissionAllowed: Boolean,
        cameraPermissionAllowed: Boolean
    ) {
        // Inflated on each call, so every row reflects the flags passed to this call.
        binding = PermissionResultBinding.inflate(context.layoutInflater)

        // The storage row is hidden here, but its text and color are still set below.
        BookPlayer.hasAndroid10().also {
            if (it) {
                binding.resultPermissionStorageLayout.visibility = View.GONE
            }
        }
        // Each of the three rows follows the same rule: true shows R.string.allowed in
        // permission_allowed, and false shows R.string.denied in permission_denied.
        if (storagePermissionAllowed) {
            binding.resultPermissionStorage.text = context.getString(R.string.allowed)
            binding.resultPermissionStorage.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.permission_allowed
                )
            )
        } else {
            binding.resultPermissionStorage.text = context.getString(R.string.denied)
            binding.resultPermissionStorage.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.permission_denied
                )
            )
        }

        if (phoneStatePermissionAllowed) {
            binding.resultPermissionPhone.text = context.getString(R.string.allowed)
            binding.resultPermissionPhone.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.permission_allowed
                )
            )
        } else {
            binding.resultPermissionPhone.text = context.getString(R.string.denied)
            binding.resultPermissionPhone.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.permission_denied
                )
            )
        }

        if (cameraPermissionAllowed) {
            binding.resultPermissionCamera.text = context.getString(R.string.allowed)
            binding.resultPermissionCamera.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.permission_allowed
                )
            )
        } else {
            binding.resultPermissionCamera.text = context.getString(R.string.denied)
            binding.resultPermissionCamera.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.permission_denied
                )
            )
        }

        // Dismiss first, then continue startup through the activity's init().
        binding.closeDialogResultPermission.setOnClickListener {
            dialog.dismiss()
            context.init()
        }
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)
        // Back presses and outside touches cannot close the dialog, so init() runs only through
        // the close button.
        dialog.setCancelable(false)
        dialog.show()
    }
}
