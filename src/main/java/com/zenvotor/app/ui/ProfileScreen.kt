package com.zenvotor.app.ui

import android.content.Context
import com.zenvotor.app.Config

/** The signed-in player's own profile: the player profile of [Config.userId]; signed out it shows the sign-in prompt. */
class ProfileScreen(ctx: Context, nav: Nav) : PlayerProfileScreen(ctx, nav, Config.userId(ctx), "")
