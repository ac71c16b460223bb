/*
 * Lists the four ways IncomingNotificationPolicy can present an incoming call.
 */
package com.cynovex.hxtalk.incoming

enum class IncomingNotificationPlan { VISIBLE_PLAIN, BANNER, PERSISTENT_BANNER, LOCKED_CALL }
