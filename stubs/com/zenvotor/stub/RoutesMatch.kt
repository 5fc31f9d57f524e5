// Routes of the stand-in backend (see StandInBackend.kt) for the match area of the app.
package com.zenvotor.stub

internal fun StandInBackend.matchRoutes() {
}
