// Stand-in for com.kakao.sdk.user.UserApiClient (Kakao sign-in SDK): not the real library; no
// registry here serves it. Plain stand-in with no account on this machine: every sign-in ends in
// the SDK's own ClientError, delivered to the caller's callback, so the caller's failure path runs.
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.auth.model.Prompt
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.model.User

class UserApiClient private constructor() {

    /** False: this stand-in cannot hand the sign-in over to the KakaoTalk app. */
    fun isKakaoTalkLoginAvailable(context: Context): Boolean = false

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        callback(null, ClientError(ClientErrorCause.NotSupported, "KakaoTalk login is not available"))
    }

    fun loginWithKakaoAccount(
        context: Context,
        prompts: List<Prompt>? = null,
        callback: (token: OAuthToken?, error: Throwable?) -> Unit
    ) {
        callback(null, ClientError(ClientErrorCause.NotSupported, "Kakao account login is not available"))
    }

    /** The signed-in user; there is never a token here, so it fails. */
    fun me(callback: (user: User?, error: Throwable?) -> Unit) {
        callback(null, ClientError(ClientErrorCause.TokenNotFound, "No sign-in token"))
    }

    companion object {
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
