package com.cynovex.hxtalk.conversations

/** Delivery state of one sent message, keyed by recipient user. */
data class DeliveryReceipt(
    val id: String,
    val author: String,
    val recipients: Map<String, String>,
    val sequence: Long,
)
