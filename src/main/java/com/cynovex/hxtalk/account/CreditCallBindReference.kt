/*
 * Wraps TestCreditController.bind as a function taking the owner string.
 */
package com.cynovex.hxtalk.account

private class CreditCallBindReference(private val controller: TestCreditController) : (String) -> Unit {
    override fun invoke(owner: String) {
      controller.bind(owner)
    }
}
