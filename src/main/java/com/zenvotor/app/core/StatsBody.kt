package com.zenvotor.app.core

/** Which state the stats body shows. */
enum class StatsBody { LOADING, ERROR, EMPTY, THIN, FULL }
