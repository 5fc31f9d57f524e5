package com.zenvotor.app.core

/** Zustand einer Club-Bewerbung. */
enum class ClubApplyState { FORM, WAITING, COOLDOWN }
