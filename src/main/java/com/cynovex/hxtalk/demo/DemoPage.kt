/*
 * Lists the demo screens; the first three reset navigation history.
 */
package com.cynovex.hxtalk.demo

enum class DemoPage {
    CONVERSATION,
    CONTACTS,
    SETTINGS,
    PICK_CONTACT,
    PROFILE,
    INCOMING,
    ACTIVE,
    SOUND,
    APPEARANCE,
    NOTIFICATIONS,
    SUBSCRIPTION,
    DEVELOPMENT,
}
