package com.example.ui

/** What the auth screen shows: a form, or the OTP step that follows it. */
enum class AuthMode {
    LOGIN,
    REGISTER,
    VERIFY_LOGIN,
    VERIFY_REGISTER
}
