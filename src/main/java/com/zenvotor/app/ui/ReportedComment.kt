package com.zenvotor.app.ui

// A reported comment: its id, plus author and body when known.
class ReportedComment(val id: String, val author: String?, val body: String?)
