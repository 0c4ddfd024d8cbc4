package com.melveto.bookplayer

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.melveto.booklive.R

/**
 * How the viewer turns a page. code is what Preference stores.
 */
enum class NextPageEffect(val code: Int) {
    SPLASH_APPEAR(0),
    SLIDE(1),
    NONE(2);

    /**
     * The viewers' page turn: the incoming page's animation and the outgoing page's (null when the
     * new page only fades in over it); both null for NONE. A forward turn slides to the left, a
     * backward one to the right, mirrored for a right-to-left book.
     */
    fun animations(context: Context, forward: Boolean, rightToLeft: Boolean): Pair<Animation?, Animation?> = when (this) {
        SPLASH_APPEAR -> AnimationUtils.loadAnimation(context, android.R.anim.fade_in) to null
        SLIDE -> if (forward != rightToLeft) {
            AnimationUtils.loadAnimation(context, R.anim.push_left_in) to AnimationUtils.loadAnimation(context, R.anim.push_left_out)
        } else {
            AnimationUtils.loadAnimation(context, R.anim.push_right_in) to AnimationUtils.loadAnimation(context, R.anim.push_right_out)
        }
        NONE -> null to null
    }

    companion object {
        /**
         * An unknown code gives SLIDE, the default.
         */
        @JvmStatic
        fun fromCode(code: Int): NextPageEffect {
            return values().firstOrNull { it.code == code } ?: SLIDE
        }
    }
}
