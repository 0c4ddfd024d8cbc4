// Stand-in for com.kakao.sdk.user.model.User (Kakao sign-in SDK): not the real library; no registry
// here serves it. Only the member KakaoLoginActivityV2 reads.
package com.kakao.sdk.user.model

class User(val id: Long?)
