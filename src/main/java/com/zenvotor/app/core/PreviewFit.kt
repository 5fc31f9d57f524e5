package com.zenvotor.app.core

/** How the camera preview is drawn inside its allotted rectangle. */
data class PreviewFit(val rectW: Double, val rectH: Double, val scale: Double, val rotateDeg: Double) {
    /**
     * Quarter turns swap width and height, e.g. 400x300 at 90° and scale 2 draws 600 wide.
     */
    val drawnW get() = (if (rotateDeg == 90.0 || rotateDeg == -90.0 || rotateDeg == 270.0) rectH else rectW) * scale
    val drawnH get() = (if (rotateDeg == 90.0 || rotateDeg == -90.0 || rotateDeg == 270.0) rectW else rectH) * scale
}
