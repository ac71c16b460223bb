/*
 * Maps window size and page to layout and navigation choices.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.demo.DemoPage

internal object AppLayoutPolicy {
    // Landscape windows at least 480dp wide use the compact layout.
    fun compact(widthDp: Float, heightDp: Float): Boolean =
        widthDp >= 480f && heightDp > 0f && widthDp > heightDp

    /**
     * Folds each page into one of three navigation destinations; any page not listed falls to
     * SETTINGS.
     */
    fun navigationPage(page: DemoPage): DemoPage = when (page) {
        DemoPage.CONVERSATION,
        DemoPage.ACTIVE,
        DemoPage.INCOMING,
        DemoPage.PROFILE,
        -> DemoPage.CONVERSATION

        DemoPage.CONTACTS,
        DemoPage.PICK_CONTACT,
        -> DemoPage.CONTACTS

        else -> DemoPage.SETTINGS
    }
}
