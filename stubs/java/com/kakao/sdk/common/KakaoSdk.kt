// Stand-in for com.kakao.sdk.common.KakaoSdk (Kakao sign-in SDK): not the real library; no registry
// here serves it. Plain stand-in with no account on this machine: init has nothing to set up.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {

    /** Nothing to set up: this stand-in reaches no server and keeps no session. */
    fun init(context: Context, appKey: String) {
    }
}
