/*
 * Fixed list of three credit packages, ascending by credits and price.
 */
package com.cynovex.hxtalk.ui

val TEST_CREDIT_PACKAGES = listOf(
    TestCreditPackage(100, "2.99"),
    TestCreditPackage(180, "4.99", "Popularno"),
    TestCreditPackage(400, "9.99", "Najpovoljnije")
)
