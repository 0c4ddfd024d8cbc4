/*
 * A crop screen built on CanHub's CropImageActivity with its own layout and done, back and rotate
 * buttons. The binding is inflated before super.onCreate so that the overridden setContentView can
 * swap in binding.root for whatever view the base class passes. A successful crop saves its URI as
 * the share image background in the preferences before returning.
 */
package com.melveto.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityShareImageCropperBinding
import com.canhub.cropper.CropImageActivity

class ShareImageCropperActivity : CropImageActivity() {

    private lateinit var binding: ActivityShareImageCropperBinding
    private lateinit var pref: Preference

    public override fun onCreate(savedInstanceState: Bundle?) {
        binding = ActivityShareImageCropperBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        pref = BookPlayer.instance.preference!!
        binding.shareImageCropperMenu.shareImageCropperDone.setOnClickListener { cropImage() }
        binding.shareImageCropperMenu.shareImageCropperBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.shareImageCropperMenu.shareImageCropperRotate.setOnClickListener { onRotateClick() }

        setCropImageView(binding.cropImage)
    }

    override fun setContentView(view: View) {
        super.setContentView(binding.root)
    }

    override fun onPickImageResult(resultUri: Uri?) {
        super.onPickImageResult(resultUri)
        if (resultUri != null) {
            binding.cropImage.setImageUriAsync(resultUri)
        }
    }

    override fun setResult(uri: Uri?, error: Exception?, sampleSize: Int) {
        // Any error yields result code 204 and leaves the saved background unchanged.
        val resultCode = if (error == null) RESULT_OK else 204
        if(resultCode == RESULT_OK) {
            pref.shareImageBackgroundUri = uri.toString()
            pref.save()
        }
        setResult(resultCode, getResultIntent(uri, error, sampleSize))
        finish()
    }

    private fun onRotateClick() {
        // Each tap rotates the image by a further 90 degrees.
        binding.cropImage.rotateImage(90)
    }
}
