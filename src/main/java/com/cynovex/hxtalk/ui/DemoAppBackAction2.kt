package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.demo.DemoController

/**
 * Same behaviour as DemoAppBackAction: every call forwards to controller.back().
 */
class DemoAppBackAction2(private val controller: DemoController) : () -> Unit {
    override fun invoke() = controller.back()
}
