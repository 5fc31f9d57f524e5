package com.zenvotor.app

private const val APP_SCHEME = "zenvotor"
private const val OAUTH_PREFS = "zenvotor.oauth"
private const val OAUTH_STATE_KEY = "state"
private const val OAUTH_VERIFIER_KEY = "pkceVerifier"
private const val OAUTH_STATE_AT = "stateAt"
private const val OAUTH_STATE_PREFIX = "and1."
