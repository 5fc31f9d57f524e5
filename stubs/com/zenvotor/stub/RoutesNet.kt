// Routes of the stand-in backend (see StandInBackend.kt) for the net area of the app.
package com.zenvotor.stub

internal fun StandInBackend.netRoutes() {
}
