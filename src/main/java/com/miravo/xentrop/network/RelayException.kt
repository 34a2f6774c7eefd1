package com.miravo.xentrop.network

/**
 * Custom exception for relay server operations.
 */
class RelayException(
    message: String,
    cause: Throwable? = null,
    val statusCode: Int? = null
) : Exception(message, cause)
