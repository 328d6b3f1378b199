package com.example.data.repository

/**
 * A failed backend call: the message to show, the backend's code (such as NO_SUBSCRIPTION) and the
 * link to renew a subscription, each empty when the backend gave none.
 */
class ApiException(
    message: String,
    val code: String,
    val renewUrl: String
) : Exception(message)
