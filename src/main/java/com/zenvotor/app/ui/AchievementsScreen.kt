package com.zenvotor.app.ui

/** The accent colour for an award's rarity. */
private fun awardRarityColor(rarity: String?): Int = when (rarity) {
    "legendary" -> 0xFFFCCB4F.toInt()
    "epic" -> 0xFF9B6BFF.toInt()
    "rare" -> 0xFF38BDF8.toInt()
    else -> 0xFF8A94AD.toInt()
}
