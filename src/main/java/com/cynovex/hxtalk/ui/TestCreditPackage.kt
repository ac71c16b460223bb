/*
 * Describes a buyable credit package: credit count, dollar price text, optional badge.
 */
package com.cynovex.hxtalk.ui

data class TestCreditPackage(val credits: Int, val priceUsd: String, val badge: String = "")
