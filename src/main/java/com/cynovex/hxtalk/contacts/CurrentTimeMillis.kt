package com.cynovex.hxtalk.contacts

// Wall-clock source used by DeviceContactsController.
internal object CurrentTimeMillis :
    () -> Long {
    /**
     * Being a plain () -> Long, any other function of that type can stand in as the clock.
     */
    override fun invoke(): Long =
        System.currentTimeMillis()
}
