package com.zenvotor.app.core

/** Hosts the caller can organize, with pending verifications and events. */
data class OrgHub(
    val canOrganize: Boolean,
    val hosts: List<OrgHost>,
    val verificationsPending: Int,
    val events: List<OrgEvent>,
)
