/*
 * Lists the remote scoring states, from none through waiting.
 */
package com.zenvotor.app.core

enum class MatchRemoteKind { NONE, SCORING_ON, SCORED_ELSEWHERE, LOST, WAITING }
