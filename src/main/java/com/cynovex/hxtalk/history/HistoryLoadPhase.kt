package com.cynovex.hxtalk.history

/** Vidljiva faza lokalnog čitanja povijesti. */
enum class HistoryLoadPhase { LOADING, READY, UNAVAILABLE }
