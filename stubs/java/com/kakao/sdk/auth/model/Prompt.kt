// Stand-in for com.kakao.sdk.auth.model.Prompt (Kakao sign-in SDK): not the real library; no
// registry here serves it. Only the value KakaoLoginActivityV2 passes.
package com.kakao.sdk.auth.model

enum class Prompt {
    /** Ask for the credentials again rather than reuse a signed-in session. */
    LOGIN
}
