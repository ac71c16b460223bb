/*
 * Wraps TestCreditController.refresh as a no-argument suspend function.
 */
package com.cynovex.hxtalk.account

private class CreditCallRefreshReference(private val controller: TestCreditController) : suspend () -> Unit {
    override suspend fun invoke() {
      controller.refresh()
    }
}
