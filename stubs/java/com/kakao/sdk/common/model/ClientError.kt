// Stand-in for com.kakao.sdk.common.model.ClientError and ClientErrorCause (Kakao sign-in SDK): not
// the real library; no registry here serves it. The SDK's own error, handed to the sign-in callbacks.
package com.kakao.sdk.common.model

/** Why a call failed on this side, before any server was reached. */
enum class ClientErrorCause {
    /** The user cancelled. */
    Cancelled,

    /** The sign-in method cannot be used here. */
    NotSupported,

    /** No sign-in has been made, so there is no token. */
    TokenNotFound
}

class ClientError(val reason: ClientErrorCause, message: String? = null) : Exception(message ?: reason.name)
