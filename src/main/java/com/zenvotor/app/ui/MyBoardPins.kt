package com.zenvotor.app.ui

import com.zenvotor.app.net.Api

/** Forgets the event whose board this device runs, so no further request carries its board PIN
 *  token (on sign-out). */
fun forgetMyBoardPins() {
    Api.setBoardEvent(null)
}
