package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.demo.DemoController

/**
 * Same behaviour as DemoAppDismissSlotAction: every call forwards to controller.dismissSlot().
 */
class DemoAppDismissSlotAction2(private val controller: DemoController) : () -> Unit {
    override fun invoke() = controller.dismissSlot()
}
