/*
 * Zero-argument function object that keeps three strings, a flag and a screen, and passes them to
 * HeadToHeadScreen.lambdaLYUKxQQH1e5487Rmt8gKkQr_Nzk when invoked.
 */
package com.zenvotor.app.ui

class HeadToHeadScreenExternalSyntheticLambda21(val text1: String, val text2: String, val text3: String, val flag: Boolean, val screen: HeadToHeadScreen) : () -> Any? {
    override fun invoke(): Any? {
        return HeadToHeadScreen.lambdaLYUKxQQH1e5487Rmt8gKkQr_Nzk(text1, text2, text3, flag, screen)
    }

}
