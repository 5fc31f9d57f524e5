package com.zenvotor.app.ui

// A primary button's label and its busy and ready states as properties: the form most callers
// write them (button.busy = true) beside setBusy, setReady and setText.

var UiPrimaryButton.busy: Boolean
    get() = getBusy()
    set(v) = setBusy(v)

var UiPrimaryButton.ready: Boolean
    get() = getReady()
    set(v) = setReady(v)

var UiPrimaryButton.text: String
    get() = contentDescription?.toString().orEmpty()
    set(v) = setText(v)
