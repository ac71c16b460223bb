/*
 * Names the arrangements for communication action buttons; contact actions use SPREAD.
 */
package com.cynovex.hxtalk.ui

enum class CommunicationActionLayout { COMPACT, SPREAD, FOOTER }
