/*
 * Lists invite progress states, each carrying a Croatian display label.
 */
package com.cynovex.hxtalk.demo

enum class InviteStatus(val label: String) { SELECTED("Odabran — poziv nije poslan"), CALLING("Pozivanje..."), WAITING("Čekamo odgovor..."), READY("Spreman"), DECLINED("Odbio"), UNAVAILABLE("Nedostupan") }
