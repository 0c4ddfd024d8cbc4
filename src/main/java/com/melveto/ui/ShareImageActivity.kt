/*
 * Builds a shareable quote card from a ShareDTO passed in the intent. The user picks ratio, font,
 * size, color, alignment and background. Each choice restyles the live preview layout and is
 * stored in Preference. After a change, setShareImage waits 50 ms, draws the preview source view
 * into a bitmap and cross-fades it into whichever of two image views is hidden, so the two views
 * take turns. The isPending flag is set by background and ratio changes and cleared when the fade
 * ends; while it is set, further changes, saving and sharing are blocked. Saving writes the bitmap
 * as a PNG to the public images on a background task, while sharing writes it to a cache file and
 * opens a send chooser.
 */
package com.melveto.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityShareImageBinding
import com.melveto.mylibrary.dto.ShareDTO
import com.melveto.widget.SafeAlertDialog
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("DEPRECATION")
class ShareImageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShareImageBinding
    private lateinit var pref: Preference
    /**
     * True from the start of a background or ratio change until the end of that change's
     * cross-fade. While it is true, every change method returns at once and the save and share
     * buttons do nothing. Font, size, color and align changes check the flag but never set it.
     */
    private var isPending = false
    /**
     * Rebuilt each time setBackgroundAdapter runs, so it always wraps the current backgroundList.
     */
    private lateinit var backgroundAdapter: ShareImageBackgroundAdapter
    /**
     * Entry 0 is the custom-background tile. Entry 1 is the user's cropped image when one is
     * stored and readable. The system backgrounds follow, and the position kept in Preference
     * indexes into this list.
     */
    private lateinit var backgroundList: ArrayList<Drawable?>
    /**
     * The stored custom image URI as it was read when the list was last built; an empty string
     * means no custom image.
     */
    private lateinit var backgroundUri: String
    /**
     * These typefaces are loaded once in onCreate and reused for both the font buttons and the
     * preview text.
     */
    private var nanumGothic: Typeface? = null
    private var nanumMyungjo: Typeface? = null
    private var kopubDotum: Typeface? = null
    /**
     * Read from the "shareDTO" extra. It is dereferenced with !! throughout, so the activity
     * depends on callers supplying it.
     */
    private var shareDto: ShareDTO? = null
    /**
     * The last bitmap captured by setShareImage, and the one that is saved or shared; it stays
     * null until the first capture.
     */
    private var shareImageBitmap: Bitmap? = null
    /**
     * Bound to the main thread's looper in onCreate. It holds at most one pending capture, since
     * setShareImage clears it before posting.
     */
    private lateinit var postHandler: Handler

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only phones are locked to portrait. Any exception from the orientation request is
        // ignored so the screen still opens.
        if (!BookPlayer.isTablet()) {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (ignored: Exception) {}
        }

        binding = ActivityShareImageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The shared Preference holds every selected option; !! makes a missing instance fail here
        // rather than later inside a click handler.
        this.pref = BookPlayer.getInstance().preference!!
        this.shareDto = intent.getParcelableExtra("shareDTO")
        this.postHandler = Handler()

        // close modal
        binding.shareImageMenu.shareImageBack.setOnClickListener{
            finish()
        }

        // The edge views are nullable bindings, so they exist only in some layout variants; a tap
        // outside the card closes the screen just like the back button.
        binding.top?.setOnClickListener{
            finish()
        }

        binding.bottom?.setOnClickListener{
            finish()
        }

        binding.left?.setOnClickListener{
            finish()
        }

        binding.right?.setOnClickListener{
            finish()
        }

        // save share image
        binding.shareImageMenu.shareImageSave.setOnClickListener{
            // Both tasks read shareImageBitmap, so they are not started while a new capture is
            // still fading in.
            if (!this.isPending) {
                SaveImageProcess().execute()
            }
        }

        // share image
        binding.shareImageMenu.shareImageDone.setOnClickListener{
            if (!this.isPending) {
                ShareImageProcess().execute()
            }
        }

        // hide preview image
        binding.shareImagePreview.visibility = View.GONE

        // preview title, author
        binding.shareImagePreviewTitle.text = shareDto!!.title
        binding.shareImagePreviewAuthor.text = shareDto!!.author

        // change preview ratio
        binding.shareImageRatio.shareImageRatioSquare.setOnClickListener{
            // Each option guard compares with the stored value, so tapping the option already
            // selected causes no restyling and no recapture. Ratio 1 is the square card and ratio
            // 2 the taller one.
            if (pref.shareImageRatio != 1) {
                changeRatio(1)
            }
        }

        binding.shareImageRatio.shareImageRatioRectangle.setOnClickListener{
            if (pref.shareImageRatio != 2) {
                changeRatio(2)
            }
        }

        // pref font type
        binding.shareImageFont.shareImageFontBasic.setOnClickListener {
            // Font 1 uses the platform default typeface; options 2 to 4 use the typefaces loaded
            // from assets below.
            if (pref.shareImageFont != 1) {
                changeFont(1, true)
            }
        }

        this.nanumGothic = Typeface.createFromAsset(assets, "NanumGothic.png")
        // Each font button is drawn in its own typeface, so the choice previews itself.
        binding.shareImageFont.shareImageFontNanumGothic.setTypeface(nanumGothic, Typeface.BOLD)
        binding.shareImageFont.shareImageFontNanumGothic.setOnClickListener {
            if (pref.shareImageFont != 2) {
                changeFont(2, true)
            }
        }

        nanumMyungjo = Typeface.createFromAsset(assets, "NanumMyeongjo.png")
        binding.shareImageFont.shareImageFontNanumMyungjo.setTypeface(nanumMyungjo, Typeface.BOLD)
        binding.shareImageFont.shareImageFontNanumMyungjo.setOnClickListener {
            if (pref.shareImageFont != 3) {
                changeFont(3, true)
            }
        }

        kopubDotum = Typeface.createFromAsset(assets, "KoPubDotumMedium.png")
        binding.shareImageFont.shareImageFontKopubDotum.setTypeface(kopubDotum, Typeface.BOLD)
        binding.shareImageFont.shareImageFontKopubDotum.setOnClickListener {
            if (pref.shareImageFont != 4) {
                changeFont(4, true)
            }
        }

        // pref font size
        binding.shareImageFontSize.shareImageFontSizeSmall.setOnClickListener {
            // Sizes 1 to 3 map to 18, 22 and 24 dp in changeFontSize.
            if (pref.shareImageFontSize != 1) {
                changeFontSize(1, true)
            }
        }

        binding.shareImageFontSize.shareImageFontSizeMedium.setOnClickListener {
            if (pref.shareImageFontSize != 2) {
                changeFontSize(2, true)
            }
        }

        binding.shareImageFontSize.shareImageFontSizeBig.setOnClickListener {
            if (pref.shareImageFontSize != 3) {
                changeFontSize(3, true)
            }
        }

        // font color
        binding.shareImageFontColor.shareImageFontColorWhite.setOnClickListener {
            // Color 1 is the white text set and color 2 the black one, each with a matching logo.
            if (pref.shareImageFontColor != 1) {
                changeFontColor(1, true)
            }
        }

        binding.shareImageFontColor.shareImageFontColorBlack.setOnClickListener {
            if (pref.shareImageFontColor != 2) {
                changeFontColor(2, true)
            }
        }

        // text align
        binding.shareImageAlign.shareImageFontAlignBoth.setOnClickListener {
            // Options 1, 2 and 4 feed the quotation with non-breaking spaces; option 3, the
            // centered one, keeps plain spaces.
            if (pref.shareImageFontAlign != 1) {
                changeFontAlign(1, true)
            }
        }

        binding.shareImageAlign.shareImageFontAlignLeft.setOnClickListener {
            if (pref.shareImageFontAlign != 2) {
                changeFontAlign(2, true)
            }
        }

        binding.shareImageAlign.shareImageFontAlignCenter.setOnClickListener {
            if (pref.shareImageFontAlign != 3) {
                changeFontAlign(3, true)
            }
        }

        binding.shareImageAlign.shareImageFontAlignRight.setOnClickListener {
            if (pref.shareImageFontAlign != 4) {
                changeFontAlign(4, true)
            }
        }

        // background list
        val shareImageBackgroundLinearLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        binding.shareImageBackground.shareImageBackgroundRecyclerView.layoutManager = shareImageBackgroundLinearLayoutManager

        // This horizontal manager replaces the one assigned just above, so the background list
        // scrolls sideways.
        val horizontalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.shareImageBackground.shareImageBackgroundRecyclerView.layoutManager = horizontalLayoutManager

        // The list must exist before loadPreference runs, because changeRatio reads backgroundList
        // at the stored position.
        setBackgroundAdapter()

        // Forces the preview container to be square before any stored option is applied, because
        // the ratio sizes are computed from its height.
        binding.shareImagePreviewSourceLayout.viewTreeObserver.addOnGlobalLayoutListener(
                object: ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {

                        val shareImagePreviewSourceHeight = binding.shareImagePreviewSourceLayout.height
                        val shareImagePreviewSourceWidth = binding.shareImagePreviewSourceLayout.width

                        // Worked case: a container 1080 wide and 900 tall gets height 1080 and a
                        // new layout pass. The next call sees 1080 by 1080, removes the listener
                        // so this runs only once, and applies the stored options.
                        if (shareImagePreviewSourceHeight == shareImagePreviewSourceWidth) {
                            binding.shareImagePreviewSourceLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            loadPreference()
                        } else {
                            val shareImagePreviewSourceLp: ViewGroup.LayoutParams = binding.shareImagePreviewSourceLayout.layoutParams
                            shareImagePreviewSourceLp.height = shareImagePreviewSourceWidth
                            binding.shareImagePreviewSourceLayout.requestLayout()
                        }
                    }
                })
    }

    /**
     * Applies the stored options without saving or capturing, and calls changeRatio last.
     * changeRatio sets isPending and performs the only capture. If it ran first, the other four
     * calls would return at once on the pending flag and the stored styles would be lost.
     */
    private fun loadPreference() {
        changeFont(pref.shareImageFont, false)
        changeFontSize (pref.shareImageFontSize, false)
        changeFontColor(pref.shareImageFontColor, false)
        changeFontAlign(pref.shareImageFontAlign, false)
        changeRatio(pref.shareImageRatio)
    }

    @Synchronized
    private fun saveImage(bmp: Bitmap?): String? {
        @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(
                Date()
        )
        val fileName = "shareImage_$timeStamp.png"
        var result: String? = null

        // Inserting through MediaStore registers the image as it is written, so this path needs no
        // media scan afterwards.
        if (BookPlayer.hasAndroid10()) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/*")
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

            val contentResolver = this.contentResolver
            // If insert returns null, the !! below throws inside the try and the method returns
            // null.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            try {
                val fos = contentResolver.openOutputStream(uri!!)
                fos!!.use {
                    // PNG is lossless, so the quality argument 100 does not change the output.
                    bmp!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                }

                result = uri.toString()
            } catch (e: Exception) {
                // Removes the row created by insert, so a failed write leaves no empty entry
                // behind.
                if (uri != null) {
                    contentResolver.delete(uri, null, null)
                }
            }
        } else {
            // Before Android 10 the file goes straight into the public Pictures directory, which
            // is created if missing. The caller scans the returned path afterwards.
            val externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val externalStorageDirectory = externalStorage.toString()
            val file = File(externalStorageDirectory)
            if (!file.exists()) {
                file.mkdir()
            }

            val externalFile = File(file, fileName)
            try {
                val fos = FileOutputStream(externalFile)
                fos.use {
                    bmp!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                }

                result = externalFile.absolutePath
            } catch (ignore: Exception) {  }
        }

        return result
    }

    /**
     * Writes the bitmap to one fixed file in the app cache and returns a URI another app can read,
     * or null on IOException. Each share replaces the previous file's content.
     */
    private fun saveCacheImage(bmp: Bitmap?): Uri? {
        val imagePath: Uri?
        try {
            val cachePath = File(this.cacheDir, "shared_image.png")
            val fos = FileOutputStream(cachePath) // overwrites this image every time
            fos.use {
                bmp!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }

            imagePath = if (BookPlayer.hasNougat()) {
                FileProvider.getUriForFile(this, "com.melveto.booklive", cachePath)
            } else Uri.fromFile(cachePath)
        } catch (e: IOException) {
            return null
        }

        return imagePath
    }

    /**
     * Sends the image with the book title in the subject and the DTO message as text, so shareDto
     * must be non-null here.
     */
    private fun shareImage(imagePath: Uri) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.share_text_header) + shareDto!!.title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareDto!!.message)
        shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath)
        // The read grant lets the chosen app open the FileProvider URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Putting the URI in ClipData as well lets the grant flag apply to it, since the flag
        // covers URIs in the intent's clip data.
        shareIntent.clipData = ClipData.newUri(contentResolver, "thumbnail", imagePath)

        startActivity(Intent.createChooser(shareIntent, getString(R.string.melveto_share)))
    }

    /**
     * Runs saveImage off the main thread and reports the outcome with a toast on the main thread.
     */
    private inner class SaveImageProcess: AsyncTask<Void, Void, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            return saveImage(shareImageBitmap)
        }

        override fun onPostExecute(result: String?) {
            // saveImage returns null on every failure; the extra check also treats an empty string
            // as failure.
            if (result == null || result == "") {
                BookPlayer.showToast(this@ShareImageActivity, getString(R.string.failed_share_image_save), Toast.LENGTH_LONG)
            } else {
                // Only file paths from the pre-Android 10 branch need scanning; a MediaStore URI
                // string from the other branch is already indexed.
                if (!BookPlayer.hasAndroid10()) {
                    // add image to gallery directly
                    MediaScannerConnection.scanFile(this@ShareImageActivity,
                            arrayOf(result), arrayOf("image/*"),
                            null)
                }

                BookPlayer.showToast(this@ShareImageActivity, getString(R.string.complete_share_image_save), Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * Writes the cache copy off the main thread, then on the main thread either starts the send
     * chooser or shows an import-failure toast when no URI came back.
     */
    private inner class ShareImageProcess: AsyncTask<Void, Void, Uri?>() {
        override fun doInBackground(vararg params: Void?): Uri? {
            return saveCacheImage(shareImageBitmap)
        }

        override fun onPostExecute(result: Uri?) {
            if (result != null) {
                shareImage(result)
            } else {
                BookPlayer.showToast(this@ShareImageActivity, getString(R.string.failed_import_image), Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Rebuilds backgroundList from scratch. For example, with 5 system backgrounds the list holds
     * 7 entries when a readable custom image is stored (tile, image, 5 system) and 6 entries
     * without one.
     */
    private fun addItemsToRecyclerViewArrayList() {
        backgroundList = ArrayList()

        val resources = this.resources

        // Custom background
        val custom = ContextCompat.getDrawable(this, R.drawable.ic_share_image_custom_background)
        backgroundList.add(custom)

        // uri background
        backgroundUri = pref.shareImageBackgroundUri!!
        if (backgroundUri != "") {
            // A URI whose file no longer exists throws FileNotFoundException and is skipped, so
            // that image simply gets no entry.
            try {
                val inputStream = contentResolver.openInputStream(Uri.parse(backgroundUri))
                if (inputStream != null) {
                    inputStream.use {
                        backgroundList.add(Drawable.createFromStream(inputStream, backgroundUri))
                    }
                }
            } catch (e: FileNotFoundException) { }
        }

        // system drawables
        val arrayList = resources.obtainTypedArray(R.array.share_image_background_array)
        val count = arrayList.length()
        for (i in 0 until count) {
            backgroundList.add(arrayList.getDrawable(i))
        }
        // The typed array must be recycled once its drawables have been read.
        arrayList.recycle()

        // Keeps the stored position inside the list. With 5 system backgrounds, position 6 is
        // valid while the custom image exists. After the image is removed the last index is 5, so
        // the position falls back to 1, the first entry after the tile.
        if (pref.shareImagePosition > backgroundList.size - 1) {
            pref.shareImagePosition = 1
            pref.save()
        }
    }

    /**
     * Each call builds a fresh list and a new adapter, so a refresh also picks up an added or
     * removed custom image.
     */
    private fun setBackgroundAdapter() {
        addItemsToRecyclerViewArrayList()
        backgroundAdapter = ShareImageBackgroundAdapter(pref, this, backgroundList, backgroundUri)
        binding.shareImageBackground.shareImageBackgroundRecyclerView.adapter = backgroundAdapter
    }

    @Synchronized
    private fun setShareImage(fadeInOutDuration: Long) {
        this.postHandler.removeCallbacksAndMessages(null)
        this.postHandler.postDelayed({
            val width = binding.shareImagePreviewSource.width
            val height = binding.shareImagePreviewSource.height
            val bitmap = Bitmap.createBitmap(
                    width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            binding.shareImagePreviewSource.draw(canvas)

            this.shareImageBitmap = bitmap

            // The two image views alternate: whichever one is GONE receives the new bitmap and
            // fades in over the visible one. The first capture goes to shareImagePreview because
            // onCreate hides it.
            if (binding.shareImagePreview.visibility == View.GONE) {
                binding.shareImagePreview.setImageBitmap(this.shareImageBitmap)
                crossFadeAnimation(binding.shareImagePreview, binding.shareImagePreviewNext, fadeInOutDuration)
            } else {
                binding.shareImagePreviewNext.setImageBitmap(this.shareImageBitmap)
                crossFadeAnimation(binding.shareImagePreviewNext, binding.shareImagePreview, fadeInOutDuration)
            }
        }, 50)
    }

    /**
     * Brings the incoming view to the front so it draws over the outgoing view while its alpha
     * rises from 0 to 1. A duration of 0 makes the swap immediate.
     */
    private fun crossFadeAnimation(fadeInView: View, fadeOutView: View, fadeInOutDuration: Long) {
        fadeInView.bringToFront()

        val animatorSet = AnimatorSet()

        // The outgoing view stays at full alpha for the whole set, so nothing behind the two views
        // shows through during the fade.
        val fadeOutAnimator = ObjectAnimator.ofFloat(fadeOutView, View.ALPHA, 1f, 1f)
        fadeOutAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // hide the old image and allow the next change
                fadeOutView.visibility = View.GONE
                isPending = false
            }
        })
        fadeOutAnimator.interpolator = LinearInterpolator()

        val fadeInAnimator = ObjectAnimator.ofFloat(fadeInView, View.ALPHA, 0f, 1f)
        fadeInAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                fadeInView.visibility = View.VISIBLE
            }
        })
        fadeInAnimator.interpolator = LinearInterpolator()

        animatorSet.duration = fadeInOutDuration
        animatorSet.playTogether(fadeOutAnimator, fadeInAnimator)
        animatorSet.start()
    }

    /**
     * Caps the quotation at the number of whole lines that fit in the text frame after subtracting
     * its bottom padding and the title and author heights. Example: a frame of 600 with padding
     * 20, title 60 and author 40 leaves 480; at line height 30 that gives 16 lines. Integer
     * division drops any partial line. The method reads laid-out heights, so it must run after
     * layout.
     */
    private fun setQuotationMaxLines() {
        val totalHeight = binding.shareImagePreviewTextFrame.height
        val padding = binding.shareImagePreviewQuotation.paddingBottom

        val actualTotalHeight = totalHeight - padding
        val quotationTotalHeight = actualTotalHeight - binding.shareImagePreviewTitle.height
        val height = quotationTotalHeight - binding.shareImagePreviewAuthor.height

        val lineCount = height / binding.shareImagePreviewQuotation.lineHeight
        binding.shareImagePreviewQuotation.maxLines = lineCount
    }

    /**
     * Opens the cropper; its outcome arrives in onActivityResult.
     */
    fun openCustomBackground() {
        val intent = Intent(this@ShareImageActivity, ShareImageCropperActivity::class.java)
        // RESULT_CROP_IMAGE is the request code checked in onActivityResult.
        @Suppress("DEPRECATION")
        startActivityForResult(intent, ActivityResult.RESULT_CROP_IMAGE)
    }

    /**
     * Asks for confirmation before forgetting the custom image; the cancel button only closes the
     * dialog.
     */
    fun popupCustomBackgroundDelete() {
        SafeAlertDialog(this)
                .setTitle(getString(R.string.delete_crop_image_title))
                .setMessage(getString(R.string.delete_crop_image_message))
                .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ ->
                    pref.shareImageBackgroundUri = ""
                    pref.save()
                    // Rebuilding the list drops the custom image, so position 1 now selects the
                    // first system background.
                    changeBackground(1, true)
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)

        // result of the cropper started in openCustomBackground
        if (requestCode == ActivityResult.RESULT_CROP_IMAGE) {
            when (resultCode) {
                // The list is rebuilt so the new crop appears, and position 1 selects it. The code
                // 204 shows the failure toast, and any other result leaves everything unchanged.
                RESULT_OK -> changeBackground(1, true)
                204 -> {
                    BookPlayer.showToast(
                            this,
                            getString(R.string.failed_import_image),
                            Toast.LENGTH_LONG
                    )
                }
            }
        }

    }

    @Synchronized
    fun changeBackground(position: Int, refreshList: Boolean) {
        if (isPending) return
        this.isPending = true

        this.pref.shareImagePosition = position
        this.pref.save()

        if (refreshList) {
            setBackgroundAdapter()
        } else {
            this.backgroundAdapter.notifyDataSetChanged()
        }

        // The given position is used directly, so it must be a valid index in the list as it
        // stands after any rebuild.
        binding.shareImagePreviewBackground.setImageDrawable(this.backgroundList[position])

        setShareImage(100)
    }

    @Synchronized
    private fun changeRatio(ratio: Int) {
        if (isPending) return

        this.isPending = true

        binding.shareImageRatio.shareImageRatioSquareImage.setImageDrawable(
                ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_share_image_ratio_1
                ))
        binding.shareImageRatio.shareImageRatioSquareText.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text
                ))
        binding.shareImageRatio.shareImageRatioRectangleImage.setImageDrawable(
                ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_share_image_ratio_2
                ))
        binding.shareImageRatio.shareImageRatioRectangleText.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text
                ))

        when (ratio) {
            1 -> {
                val shareImagePreviewSourceLp: ViewGroup.LayoutParams = binding.shareImagePreviewSource.layoutParams
                // The container is square, so matching its height gives a square card.
                shareImagePreviewSourceLp.height = binding.shareImagePreviewSourceLayout.height

                binding.shareImageRatio.shareImageRatioSquareImage.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_ratio_1_on
                        ))
                binding.shareImageRatio.shareImageRatioSquareText.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected
                        ))
            }
            2 -> {
                val shareImagePreviewSourceLp: ViewGroup.LayoutParams = binding.shareImagePreviewSource.layoutParams
                // Division comes first in this integer math: a container 1080 tall gives 1080 / 3
                // * 4 = 1440, while one 1000 tall gives 333 * 4 = 1332.
                shareImagePreviewSourceLp.height = binding.shareImagePreviewSourceLayout.height / 3 * 4

                binding.shareImageRatio.shareImageRatioRectangleImage.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_ratio_2_on
                        ))
                binding.shareImageRatio.shareImageRatioRectangleText.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected
                        ))
            }
        }

        binding.shareImagePreviewSource.requestLayout()

        pref.shareImageRatio = ratio
        pref.save()

        // Runs after the new size has been laid out, so the max-line count and the capture both
        // use the new height.
        binding.shareImagePreviewSource.post {
            binding.shareImagePreviewBackground.setImageDrawable(
                    backgroundList[pref.shareImagePosition])

            setQuotationMaxLines()
            setShareImage(100)
        }
    }

    @Synchronized
    private fun changeFont(font: Int, save: Boolean) {
        if (isPending) return

        binding.shareImageFont.shareImageFontBasic.setTextColor(
                ContextCompat.getColor(
                this,
                R.color.share_image_text))
        binding.shareImageFont.shareImageFontNanumGothic.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text))
        binding.shareImageFont.shareImageFontNanumMyungjo.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text))
        binding.shareImageFont.shareImageFontKopubDotum.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text))

        when(font) {
            1 -> {
                binding.shareImageFont.shareImageFontBasic.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected))

                // A null typeface with NORMAL restores the platform default font.
                binding.shareImagePreviewQuotation.setTypeface(null, Typeface.NORMAL)
                binding.shareImagePreviewTitle.setTypeface(null, Typeface.NORMAL)
                binding.shareImagePreviewAuthor.setTypeface(null, Typeface.NORMAL)
            }
            2 -> {
                binding.shareImageFont.shareImageFontNanumGothic.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected))

                binding.shareImagePreviewQuotation.typeface = nanumGothic
                binding.shareImagePreviewTitle.typeface = nanumGothic
                binding.shareImagePreviewAuthor.typeface = nanumGothic
            }
            3 -> {
                binding.shareImageFont.shareImageFontNanumMyungjo.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected))

                binding.shareImagePreviewQuotation.typeface = nanumMyungjo
                binding.shareImagePreviewTitle.typeface = nanumMyungjo
                binding.shareImagePreviewAuthor.typeface = nanumMyungjo
            }
            4 -> {
                binding.shareImageFont.shareImageFontKopubDotum.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected))

                binding.shareImagePreviewQuotation.typeface = kopubDotum
                binding.shareImagePreviewTitle.typeface = kopubDotum
                binding.shareImagePreviewAuthor.typeface = kopubDotum
            }
        }

        if (save) {
            pref.shareImageFont = font
            pref.save()

            setQuotationMaxLines()
            setShareImage(0)
        }
    }

    @Synchronized
    private fun changeFontSize(fontSize: Int, save: Boolean) {
        if (isPending) return

        binding.shareImageFontSize.shareImageFontSizeSmall.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text))
        binding.shareImageFontSize.shareImageFontSizeMedium.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text))
        binding.shareImageFontSize.shareImageFontSizeBig.setTextColor(
                ContextCompat.getColor(
                        this,
                        R.color.share_image_text))

        when(fontSize) {
            1 -> {
                binding.shareImageFontSize.shareImageFontSizeSmall.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected))

                binding.shareImagePreviewQuotation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            }
            2 -> {
                binding.shareImageFontSize.shareImageFontSizeMedium.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected))

                binding.shareImagePreviewQuotation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
            }
            3 -> {
                binding.shareImageFontSize.shareImageFontSizeBig.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_text_selected))

                binding.shareImagePreviewQuotation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            }
        }

        if (save) {
            pref.shareImageFontSize = fontSize
            pref.save()

            setQuotationMaxLines()
            setShareImage(0)
        }
    }

    @Synchronized
    private fun changeFontColor(fontColor: Int, save: Boolean) {
        if (isPending) return

        binding.shareImageFontColor.shareImageFontColorWhite.setImageDrawable(
                ContextCompat.getDrawable(
                this,
                R.drawable.ic_share_image_font_color_1))
        binding.shareImageFontColor.shareImageFontColorBlack.setImageDrawable(
                ContextCompat.getDrawable(
                this,
                R.drawable.ic_share_image_font_color_2))

        when(fontColor) {
            1 -> {
                binding.shareImageFontColor.shareImageFontColorWhite.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_font_color_1_on))

                binding.shareImagePreviewQuotation.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_content_white))
                binding.shareImagePreviewTitle.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_content_white))
                binding.shareImagePreviewAuthor.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_author_white))

                binding.shareImagePreviewLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_logo_white))
            }
            2 -> {
                binding.shareImageFontColor.shareImageFontColorBlack.setImageDrawable(
                        ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_share_image_font_color_2_on))

                binding.shareImagePreviewQuotation.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_content_black))
                binding.shareImagePreviewTitle.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_content_black))
                binding.shareImagePreviewAuthor.setTextColor(
                        ContextCompat.getColor(
                                this,
                                R.color.share_image_author_black))

                binding.shareImagePreviewLogo.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_logo_black))
            }
        }

        if (save) {
            pref.shareImageFontColor = fontColor
            pref.save()

            setShareImage(0)
        }
    }

    @Synchronized
    private fun changeFontAlign(fontAlign: Int, save: Boolean) {
        if (isPending) return

        binding.shareImageAlign.shareImageFontAlignBoth.setImageDrawable(
                ContextCompat.getDrawable(
                this,
                R.drawable.ic_share_image_align_1))
        binding.shareImageAlign.shareImageFontAlignLeft.setImageDrawable(
                ContextCompat.getDrawable(
                this,
                R.drawable.ic_share_image_align_2))
        binding.shareImageAlign.shareImageFontAlignCenter.setImageDrawable(
                ContextCompat.getDrawable(
                this,
                R.drawable.ic_share_image_align_3))
        binding.shareImageAlign.shareImageFontAlignRight.setImageDrawable(
                ContextCompat.getDrawable(
                this,
                R.drawable.ic_share_image_align_4))

        when (fontAlign) {
            1 -> {
                binding.shareImageAlign.shareImageFontAlignBoth.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_align_1_on))

                binding.shareImagePreviewQuotation.setText(replaceText(true), true)

                binding.shareImagePreviewTitle.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                binding.shareImagePreviewAuthor.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            }
            2 -> {
                binding.shareImageAlign.shareImageFontAlignLeft.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_align_2_on))

                binding.shareImagePreviewQuotation.setText(replaceText(true), false)

                binding.shareImagePreviewQuotation.gravity = Gravity.LEFT
                binding.shareImagePreviewTitle.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                binding.shareImagePreviewAuthor.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            }
            3 -> {
                binding.shareImageAlign.shareImageFontAlignCenter.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_align_3_on))

                // Center alignment uses the plain quotation, so lines can wrap at its spaces.
                binding.shareImagePreviewQuotation.setText(replaceText(false), false)

                binding.shareImagePreviewQuotation.gravity = Gravity.CENTER
                binding.shareImagePreviewTitle.gravity = Gravity.CENTER
                binding.shareImagePreviewAuthor.gravity = Gravity.CENTER
            }
            4 -> {
                binding.shareImageAlign.shareImageFontAlignRight.setImageDrawable(
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_share_image_align_4_on))

                binding.shareImagePreviewQuotation.setText(replaceText(true), false)

                binding.shareImagePreviewQuotation.gravity = Gravity.RIGHT
                binding.shareImagePreviewTitle.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                binding.shareImagePreviewAuthor.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
        }

        if (save) {
            pref.shareImageFontAlign = fontAlign
            pref.save()

            setShareImage(0)
        }
    }

    private fun replaceText(noBreakSpace: Boolean): String? {
        return if (noBreakSpace) {
            // keep words together with non-breaking spaces
            this.shareDto!!.quotation!!.replace(" ", "\u00A0")
        } else {
            this.shareDto!!.quotation
        }
    }
}
