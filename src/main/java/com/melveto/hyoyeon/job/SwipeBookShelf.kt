package com.melveto.hyoyeon.job

import android.view.GestureDetector
import android.view.MotionEvent
import com.melveto.ui.BookShelfActivity
import kotlin.math.abs

/**
 * Gesture listener of the bookshelf list: a horizontal fling shows the next shelf (to the left) or
 * the previous one (to the right). Only a fling that changes the shelf reports the touch as
 * handled, so taps and scrolls still reach the list rows.
 */
class SwipeBookShelf(private val bookShelfActivity: BookShelfActivity) : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null) return false
        val density = bookShelfActivity.resources.displayMetrics.density
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        if (abs(dx) < SWIPE_MIN_DISTANCE_DP * density || abs(dx) < abs(dy) * 2 ||
            abs(velocityX) < SWIPE_MIN_VELOCITY_DP * density
        ) {
            return false
        }
        if (bookShelfActivity.listPageInfo.state != 0) return false
        bookShelfActivity.moveBookShelf(if (dx < 0) 1 else -1)
        return true
    }

    companion object {
        private const val SWIPE_MIN_DISTANCE_DP = 80
        private const val SWIPE_MIN_VELOCITY_DP = 200
    }
}
