/*
 * Lets the user choose what the viewer shows in its left and right info slots, using codes 1 to 4
 * for each side. On start it reads both codes from the shared Preference, keeps a copy of them,
 * and marks the matching check icons. Each tap writes the new code to Preference at once and
 * redraws that side's checks. Choosing code 1, 2 or 3 on one side when the other side holds the
 * same code moves the other side to 4. On close, result 13 is set if either saved code differs
 * from the copy taken at start.
 */
package com.melveto.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityEpubAddInfoBinding

class EpubAddInfoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEpubAddInfoBinding
    /**
     * Left code as read when the screen opened; taps never update it, so closeActivity can tell
     * whether anything changed.
     */
    private var oldAddInfoLeft = 0
    /**
     * Right code as read when the screen opened, compared in closeActivity the same way as the
     * left one.
     */
    private var oldAddInfoRight = 0
    private lateinit var pref: Preference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpubAddInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        pref = BookPlayer.getInstance().preference!!

        // The surrounding areas only exist in some layout variants
        binding.top?.setOnClickListener { closeActivity() }
        binding.bottom?.setOnClickListener { closeActivity() }
        binding.left?.setOnClickListener { closeActivity() }
        binding.right?.setOnClickListener { closeActivity() }

        binding.backBtn!!.setOnClickListener{ closeActivity() }

        // Each row passes its code: 1 chapter name, 2 page info, 3 current time, 4 invisible. The
        // right panel below uses the same codes.
        binding.vsettingAddInfoSubLeft!!.chapterNameLeft!!.setOnClickListener {
            selectAddInfoLeft(
                1
            )
        }
        binding.vsettingAddInfoSubLeft!!.pageInfoLeft!!.setOnClickListener {
            selectAddInfoLeft(
                2
            )
        }
        binding.vsettingAddInfoSubLeft!!.currentTimeLeft!!.setOnClickListener {
            selectAddInfoLeft(
                3
            )
        }
        binding.vsettingAddInfoSubLeft!!.invisibleLeft!!.setOnClickListener {
            selectAddInfoLeft(
                4
            )
        }

        binding.vsettingAddInfoSubRight!!.chapterNameRight!!.setOnClickListener {
            selectAddInfoRight(
                1
            )
        }
        binding.vsettingAddInfoSubRight!!.pageInfoRight!!.setOnClickListener {
            selectAddInfoRight(
                2
            )
        }
        binding.vsettingAddInfoSubRight!!.currentTimeRight!!.setOnClickListener {
            selectAddInfoRight(
                3
            )
        }
        binding.vsettingAddInfoSubRight!!.invisibleRight!!.setOnClickListener {
            selectAddInfoRight(
                4
            )
        }

        // Runs after the listeners are set. It fills the start-time copies and draws the first
        // check marks.
        loadPreference()
    }


    /**
     * Result and exit animation are set in closeActivity before the default back handling runs.
     */
    override fun onBackPressed() {
        closeActivity()
        super.onBackPressed()
    }

    private fun closeActivity() {
        // Only the final saved values are compared. If the screen opens with left 1 and right 2
        // and the user sets left 3, result 13 is set. If the user then sets left back to 1, no
        // result is set.
        if (oldAddInfoLeft == pref.viewerAddInfoLeft) {
            if (oldAddInfoRight != pref.viewerAddInfoRight) {
                setResult(13)
            }
        } else {
            setResult(13)
        }
        finish()
        // Passing 0 gives no enter animation for the screen underneath, while this screen slides
        // out to the right.
        overridePendingTransition(
            0,
            R.anim.push_right_out
        )
    }

    /**
     * A stored code outside 1 to 4 leaves that side with no check mark.
     */
    private fun loadPreference() {
        oldAddInfoLeft = pref.viewerAddInfoLeft
        when (oldAddInfoLeft) {
            1 -> binding!!.vsettingAddInfoSubLeft!!.chapterNameLeftCheck!!.setImageResource(R.drawable.viewer_checked)
            2 -> binding!!.vsettingAddInfoSubLeft!!.pageInfoLeftCheck!!.setImageResource(R.drawable.viewer_checked)
            3 -> binding!!.vsettingAddInfoSubLeft!!.currentTimeLeftCheck!!.setImageResource(R.drawable.viewer_checked)
            4 -> binding!!.vsettingAddInfoSubLeft!!.invisibleLeftCheck!!.setImageResource(R.drawable.viewer_checked)
        }

        oldAddInfoRight = pref.viewerAddInfoRight
        when (oldAddInfoRight) {
            1 -> binding!!.vsettingAddInfoSubRight!!.chapterNameRightCheck!!.setImageResource(R.drawable.viewer_checked)
            2 -> binding!!.vsettingAddInfoSubRight!!.pageInfoRightCheck!!.setImageResource(R.drawable.viewer_checked)
            3 -> binding!!.vsettingAddInfoSubRight!!.currentTimeRightCheck!!.setImageResource(R.drawable.viewer_checked)
            4 -> binding!!.vsettingAddInfoSubRight!!.invisibleRightCheck!!.setImageResource(R.drawable.viewer_checked)
        }
    }

    /**
     * Saves first and then redraws. The call to the other side is at most one level deep, because
     * its code-4 branch never calls back. Example: right holds 1 and the user taps left 1. Left is
     * saved as 1 and the right side is reset to 4 and redrawn, then the left chapter check is
     * shown.
     */
    private fun selectAddInfoLeft(order: Int) {
        saveAddInfoLeft(order)

        // remove check
        binding!!.vsettingAddInfoSubLeft!!.chapterNameLeftCheck!!.setImageResource(0)
        binding!!.vsettingAddInfoSubLeft!!.pageInfoLeftCheck!!.setImageResource(0)
        binding!!.vsettingAddInfoSubLeft!!.currentTimeLeftCheck!!.setImageResource(0)
        binding!!.vsettingAddInfoSubLeft!!.invisibleLeftCheck!!.setImageResource(0)

        // add check
        val oldAddInfoRight = pref.viewerAddInfoRight
        // Codes 1 to 3 clear a clash with the right side before setting the check. Code 4 never
        // clashes, so both sides may be 4.
        when (order) {
            1 -> {
                if (oldAddInfoRight == 1) {
                    selectAddInfoRight(4)
                }
                binding!!.vsettingAddInfoSubLeft!!.chapterNameLeftCheck!!.setImageResource(R.drawable.viewer_checked)
            }
            2 -> {
                if (oldAddInfoRight == 2) {
                    selectAddInfoRight(4)
                }
                binding!!.vsettingAddInfoSubLeft!!.pageInfoLeftCheck!!.setImageResource(R.drawable.viewer_checked)
            }
            3 -> {
                if (oldAddInfoRight == 3) {
                    selectAddInfoRight(4)
                }
                binding!!.vsettingAddInfoSubLeft!!.currentTimeLeftCheck!!.setImageResource(R.drawable.viewer_checked)
            }
            4 -> binding!!.vsettingAddInfoSubLeft!!.invisibleLeftCheck!!.setImageResource(R.drawable.viewer_checked)
        }
    }

    /**
     * Mirror of selectAddInfoLeft: save, clear this side's checks, push the left side to 4 on a
     * clash, then check the chosen row.
     */
    private fun selectAddInfoRight(order: Int) {
        saveAddInfoRight(order)

        // remove check
        binding!!.vsettingAddInfoSubRight!!.chapterNameRightCheck!!.setImageResource(0)
        binding!!.vsettingAddInfoSubRight!!.pageInfoRightCheck!!.setImageResource(0)
        binding!!.vsettingAddInfoSubRight!!.currentTimeRightCheck!!.setImageResource(0)
        binding!!.vsettingAddInfoSubRight!!.invisibleRightCheck!!.setImageResource(0)

        // add check
        val oldAddInfoLeft = pref.viewerAddInfoLeft
        when (order) {
            1 -> {
                if (oldAddInfoLeft == 1) {
                    selectAddInfoLeft(4)
                }
                binding!!.vsettingAddInfoSubRight!!.chapterNameRightCheck!!.setImageResource(R.drawable.viewer_checked)
            }
            2 -> {
                if (oldAddInfoLeft == 2) {
                    selectAddInfoLeft(4)
                }
                binding!!.vsettingAddInfoSubRight!!.pageInfoRightCheck!!.setImageResource(R.drawable.viewer_checked)
            }
            3 -> {
                if (oldAddInfoLeft == 3) {
                    selectAddInfoLeft(4)
                }
                binding!!.vsettingAddInfoSubRight!!.currentTimeRightCheck!!.setImageResource(R.drawable.viewer_checked)
            }
            4 -> binding!!.vsettingAddInfoSubRight!!.invisibleRightCheck!!.setImageResource(R.drawable.viewer_checked)
        }
    }

    /**
     * Every tap saves at once, so a choice is stored even if result 13 is never seen by the
     * caller.
     */
    private fun saveAddInfoLeft(order: Int) {
        pref.viewerAddInfoLeft = order
        pref.save()
    }

    private fun saveAddInfoRight(order: Int) {
        pref.viewerAddInfoRight = order
        pref.save()
    }
}
