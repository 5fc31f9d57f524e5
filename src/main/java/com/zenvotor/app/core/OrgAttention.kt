/*
 * Bundles one OrgAttentionSummary of counts with a list of OrgAttentionItem entries.
 */
package com.zenvotor.app.core

data class OrgAttention(val summary: OrgAttentionSummary, val items: List<OrgAttentionItem>)
