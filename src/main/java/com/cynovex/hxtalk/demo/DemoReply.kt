/*
 * Enumerates three reply outcomes: accept, decline or unavailable.
 */
package com.cynovex.hxtalk.demo

enum class DemoReply { ACCEPT, DECLINE, UNAVAILABLE }
