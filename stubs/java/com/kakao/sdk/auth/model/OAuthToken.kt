// Stand-in for com.kakao.sdk.auth.model.OAuthToken (Kakao sign-in SDK): not the real library; no
// registry here serves it. A sign-in's token; this stand-in never issues one, so it has no members.
package com.kakao.sdk.auth.model

class OAuthToken
