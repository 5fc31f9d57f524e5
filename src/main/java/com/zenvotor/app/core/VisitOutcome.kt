/*
 * Declares the three outcome kinds a visit can have: score, bust or checkout.
 */
package com.zenvotor.app.core

enum class VisitOutcome { SCORE, BUST, CHECKOUT }
