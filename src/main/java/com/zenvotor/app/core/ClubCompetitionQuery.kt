package com.zenvotor.app.core

/** Query of the club competition and fixture lists: our club's or all, and the place filter
 *  ("any", "near", "country"); "any" is left out. */
fun clubCompetitionQuery(ours: Boolean, place: String): String =
    "?scope=" + (if (ours) "mine" else "all") + (if (place != "any") "&place=$place" else "")
