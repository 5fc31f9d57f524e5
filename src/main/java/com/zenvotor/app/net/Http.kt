package com.zenvotor.app.net

/**
 * Header name carrying the session token, shared across this package.
 */
const val SESSION_TOKEN_HEADER = "X-Zenvotor-Session-Token"

/**
 * Private to this file.
 */
private const val TAG = "zenvotor.http"
