package com.zenvotor.app.ui

import android.content.Context

/**
 * The player profile screen, reached by tapping a player.
 * The body lives in [PlayerProfileScreen].
 *
 * [from] is the screen the player was opened from.
 */
class PlayerScreen(
    ctx: Context, nav: Nav,
    id: String, title: String, from: String = "open lobby",
) : PlayerProfileScreen(ctx, nav, id, from)
