/*
 * Opens ShareImageActivity on a quotation after registering a MediaStore provider whose inserts
 * become files in a temporary pictures folder, so saved images can be read back. The first test
 * styles the text, saves the image and follows the share chooser. The second walks the background
 * list into ShareImageCropperActivity, feeds it a two-colour picture as the gallery's answer and
 * returns the crop. Both tests rely on await, which advances the main looper's clock and sleeps so
 * background work can post back.
 */
package com.melveto.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.canhub.cropper.CropImageView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dto.ShareDTO
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A quotation from the viewer becomes an image the reader styles, saves and shares. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareImageActivityTest {
    private val pref = BookPlayer.instance.preference!!

    /**
     * Polls for up to 20 s, each pass moving the main looper 100 ms forward and sleeping 10 ms;
     * check throws IllegalStateException once the time is up.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy because newFolder only works once the TemporaryFolder rule has created its root, which
     * happens after construction.
     */
    private val pictures by lazy { folder.newFolder("pictures") }

    /** The device's media store, as far as the app uses it: each inserted picture is written to a file. */
    private inner class MediaStoreFiles : ContentProvider() {
        /**
         * Set in open() from the built activity; an insert before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var resolver: ContentResolver
        override fun onCreate() = true
        /**
         * A display name such as x.png yields the uri with x.png appended, and opening an output
         * stream on that uri writes to pictures/x.png.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            val item = Uri.withAppendedPath(uri, name)
            shadowOf(resolver).registerOutputStreamSupplier(item) { File(pictures, name).outputStream() }
            return item
        }
        /**
         * Queries find nothing, and updates and deletes touch no rows.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    private fun open(): Activity {
        val media = MediaStoreFiles().apply { attachInfo(BookPlayer.instance, ProviderInfo().apply { authority = MediaStore.AUTHORITY }) }
        // From here on, resolver calls for the MediaStore authority reach the provider above.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media)
        val intent = Intent(BookPlayer.instance, ShareImageActivity::class.java)
            .putExtra("shareDTO", ShareDTO("봄날", "김작가", "꽃이 피는 봄날 우리는 만났다.", "봄날 - 김작가"))
        // The resolver must be the activity's own, because the output stream suppliers are
        // registered on its shadow.
        return Robolectric.buildActivity(ShareImageActivity::class.java, intent).setup().get().also { media.resolver = it.contentResolver }
    }

    @Test
    fun styledQuotationIsSavedAndShared() {
        val share = open()
        assertEquals("봄날", share.findViewById<TextView>(R.id.shareImagePreviewTitle)!!.text.toString())
        share.findViewById<View>(R.id.shareImageFontSizeBig)!!.performClick()
        // The size choice is kept in the preferences as well as in the view.
        assertEquals(BookPlayer.SHARE_IMAGE_FONT_SIZE_BIG, pref.shareImageFontSize)

        // Once the preview is drawn it is saved to the pictures.
        await { listOf(R.id.shareImagePreview, R.id.shareImagePreviewNext).any { share.findViewById<View>(it)!!.visibility == View.VISIBLE } }
        // The extra simulated second runs any work still queued on the main looper before saving.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        share.findViewById<View>(R.id.shareImageSave)!!.performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(share.getString(R.string.complete_share_image_save), ShadowToast.getTextOfLatestToast())
        // single() fails unless exactly one shareImage_*.png was written, and a size over 100
        // bytes rules out an empty file.
        assertTrue(pictures.listFiles()!!.single { it.name.startsWith("shareImage_") && it.name.endsWith(".png") }.length() > 100)

        share.findViewById<View>(R.id.shareImageDone)!!.performClick()
        await { shadowOf(share).peekNextStartedActivity() != null }
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which carries the share text and a stream uri for the
        // cached image.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("봄날 - 김작가", send.getStringExtra(Intent.EXTRA_TEXT))
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.melveto.booklive", image.authority)
        assertEquals("shared_image.png", image.lastPathSegment)
        assertTrue(File(share.cacheDir, "shared_image.png").length() > 100)
    }

    @Test
    fun croppedImageBecomesTheBackground() {
        val share = open()
        val list = share.findViewById<RecyclerView>(R.id.shareImageBackgroundRecyclerView)!!
        val count = list.adapter!!.itemCount
        // The first entry opens the cropper, which asks where the picture comes from: the gallery
        // hands back a picture of the user's, half red and half blue.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.shareImageBackgroundImage)!!.performClick()
        // Tapping the first entry starts the cropper for result; the same intent is used later to
        // hand the crop back.
        val crop = shadowOf(share).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(ShareImageCropperActivity::class.java, crop.intent).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(cropper).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = folder.newFile("picture.png")
        // For index i the column is i % 80, so in the 80 by 40 picture columns 0 to 39 are red and
        // columns 40 to 79 are blue.
        val colours = IntArray(80 * 40) { if (it % 80 < 40) Color.RED else Color.BLUE }
        picture.outputStream().use { Bitmap.createBitmap(colours, 80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val view = cropper.findViewById<CropImageView>(R.id.crop_image)!!
        // The crop view has loaded the picture once its whole image rectangle is 80 by 40.
        await { view.wholeImageRect == Rect(0, 0, 80, 40) }

        // The crop keeps the picture for the background and answers RESULT_OK.
        cropper.findViewById<View>(R.id.share_image_cropper_done)!!.performClick()
        await { cropper.isFinishing }
        shadowOf(share).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The new custom background appears at position 1, and the list grows by one.
        await { list.adapter!!.itemCount == count + 1 && list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(1, pref.shareImagePosition)
        val custom = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, custom.findViewById<View>(R.id.shareImageBackgroundCustomImageIcon)!!.visibility)
        assertEquals(View.VISIBLE, custom.findViewById<View>(R.id.shareImageBackgroundImageBorder)!!.visibility)
        // The crop is saved as a JPEG: its colours are near the picture's.
        val background = (share.findViewById<ImageView>(R.id.shareImagePreviewBackground)!!.drawable as BitmapDrawable).bitmap
        // These are the middle points of the left and right edges, one in each colour half.
        val (left, right) = background.getPixel(0, background.height / 2) to background.getPixel(background.width - 1, background.height / 2)
        // Requiring one channel above 240 and the other below 16 tolerates small colour shifts
        // from compression.
        assertTrue(Color.red(left) > 240 && Color.blue(left) < 16 && Color.blue(right) > 240 && Color.red(right) < 16)
    }
}
