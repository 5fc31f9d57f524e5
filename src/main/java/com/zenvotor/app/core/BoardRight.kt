package com.zenvotor.app.core

/** Whether a board right is granted, refused, or left to the server to decide. */
enum class BoardRight {
    /**
     * Granted outright, not left to the server.
     */
    YES,

    /** Decided by the server. */
    ASK_SERVER,

    NO,
}
