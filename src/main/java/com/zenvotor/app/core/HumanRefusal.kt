package com.zenvotor.app.core

/** Readable text for a bare machine code: "email_unconfirmed" → "Email unconfirmed". */
fun humanRefusal(code: String): String =
    code.replace('_', ' ').trim().replaceFirstChar { it.uppercaseChar() }
