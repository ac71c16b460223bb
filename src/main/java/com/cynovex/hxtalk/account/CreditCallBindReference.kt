package com.cynovex.hxtalk.account

/**
 * Wraps controller.bind as a function value; the string passes through unchanged.
 */
private class CreditCallBindReference(private val controller: TestCreditController) : (String) -> Unit {
    override fun invoke(p1: String) {
      controller.bind(p1)
    }
}
