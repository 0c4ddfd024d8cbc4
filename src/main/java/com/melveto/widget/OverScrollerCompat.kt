/*
 * Reads an OverScroller's current velocity through its currVelocity property.
 */
package com.melveto.widget

import android.widget.OverScroller

object OverScrollerCompat {
    fun getCurrVelocity(overScroller: OverScroller): Float {
        return overScroller.currVelocity
    }
}
