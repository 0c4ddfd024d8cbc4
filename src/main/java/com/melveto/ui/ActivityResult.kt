/*
 * Integer codes that activities pass to setResult and compare when a result comes back, plus
 * REQUEST_VIEWER as a request code; values must stay distinct.
 */
package com.melveto.ui

interface ActivityResult {
    companion object {
        /**
         * Equals Activity.RESULT_CANCELED (0), which a caller receives when an activity finishes
         * without calling setResult, as BookLiveCodeActivity's back paths do.
         */
        const val RESULT_NOTHING = 0

        const val RESULT_CLOSE = 1

        const val REQUEST_VIEWER = 2

        const val RESULT_MEMO_SAVE = 3
        const val RESULT_MEMO_DELETE = 4
        const val RESULT_BOOKMARK = 5

        const val RESULT_ORDER_DONE = 7
        const val RESULT_ORDER_CANCELED = 8
        const val RESULT_OPEN_ORDER_ACTIVITY = 9

        const val RESULT_THEME_CHANGED = 10

        const val RESULT_LAUNCH_VIEWERSETTING = 11

        const val RESULT_LAUNCH_SETTING = 12

        const val RESULT_LAUNCH_FONTLIST = 13

        const val RESULT_PAGEVIEW_CHANGED = 14

        const val RESULT_SCRAP_COLOR_UPDATE = 15

        const val RESULT_MOVE_PREV_BOOK = 16

        const val RESULT_MOVE_NEXT_BOOK = 17
        const val RESULT_GET_CONTENT_FONT = 18
        const val RESULT_CROP_IMAGE = 19
    }
}
