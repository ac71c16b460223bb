/*
 * Wraps DemoController.startConversation as a plain () -> Unit callback for UI code.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.demo.DemoController

class StartConversationAction(private val controller: DemoController) : () -> Unit {
    override fun invoke() = controller.startConversation()
}
