/*
 * Signs the user in with Kakao and hands the Kakao user id back to the calling screen. A button
 * click tries KakaoTalk app login when it is available. Any error except a user cancel falls back
 * to Kakao account login. Either successful login leads to getUserInfo. That method returns
 * kakao_id and the url extra received at launch with result code 10, then finishes. Errors show an
 * alert that finishes the activity when confirmed.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melveto.bookplayer.databinding.ActivityKakaologinV2Binding
import com.melveto.booklive.R
import com.melveto.widget.SafeAlertDialog
import com.kakao.sdk.auth.model.Prompt
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient

class KakaoLoginActivityV2 : AppCompatActivity() {

    private lateinit var binding: ActivityKakaologinV2Binding

    /**
     * Taken from the launch intent's "url" extra and returned unchanged with the result; null if
     * absent.
     */
    private var successResponseUrl: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKakaologinV2Binding.inflate(layoutInflater)
        setContentView(binding.root)


        if (intent != null) {
            successResponseUrl = intent.getStringExtra("url")
        }

        binding.kakaoLoginButton.setOnClickListener {
            if (UserApiClient.instance.isKakaoTalkLoginAvailable(this)) {
                UserApiClient.instance.loginWithKakaoTalk(this) { token, error ->
                    if (error != null) {
                        // A user cancel keeps the activity open silently, with no fallback and no
                        // alert.
                        if (error is ClientError && error.reason == ClientErrorCause.Cancelled) {
                            return@loginWithKakaoTalk
                        }
                        loginWithKakaoAccount()
                    } else if (token != null) {
                        getUserInfo()
                    }
                }
            } else {
                loginWithKakaoAccount()
            }
        }
    }

    private fun loginWithKakaoAccount() {
        // Prompt.LOGIN asks for the login screen to be shown even if a Kakao account session
        // already exists.
        UserApiClient.instance.loginWithKakaoAccount(this, prompts = listOf(Prompt.LOGIN)) { token, error ->
            if (error != null) {
                showAlert(error.toString())
            } else if (token != null) {
                getUserInfo()
            }
        }
    }

    private fun getUserInfo() {
        UserApiClient.instance.me { user, error ->
            if (error != null) {
                showAlert(error.toString())
            } else {
                val intent = Intent()
                // If user or its id is null, toString() puts the text "null" in the extra.
                intent.putExtra("kakao_id", user?.id.toString())
                intent.putExtra("url", successResponseUrl)
                // Result code 10 is a custom value, not RESULT_OK, so callers must check for 10.
                setResult(10, intent)
                finish()
            }
        }
    }

    private fun showAlert(message: String) {
        SafeAlertDialog(this)
            .setMessage(getString(R.string.kakao_login_fail) + "\n" + message)
            .setCancelable(false)
            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) {
                    _, _ ->
                finish()
            }
            .show()
    }
}
