package com.zenvotor.app.core

/** Per-field validation messages for a group preset; null means the field is fine. */
data class GroupPresetErrors(val size: String?, val advance: String?) {
    /**
     * True only when neither field carries a message.
     */
    val ok get() = size == null && advance == null
}
