/*
 * Wraps DemoController.acceptIncoming as a plain () -> Unit callback for UI code.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.demo.DemoController

class AcceptIncomingAction(private val controller: DemoController) : () -> Unit {
    override fun invoke() = controller.acceptIncoming()
}
