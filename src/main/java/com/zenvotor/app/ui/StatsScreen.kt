/*
 * Defines the face size, in dp, used by the stats screen.
 */
package com.zenvotor.app.ui

private const val FACE_DP = 56
