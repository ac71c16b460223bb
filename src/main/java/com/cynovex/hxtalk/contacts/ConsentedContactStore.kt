package com.cynovex.hxtalk.contacts

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Members with default bodies let an implementation without persistence report no automatic
 * consent and no removed contacts, and ignore writes to them. write and read take the complete
 * id-to-registration map for one owner.
 */
interface ConsentedContactStore {
    /**
     * Loads the contacts this owner has deliberately chosen to use.
     *
     * @param owner Logged-in account that owns the choices.
     * @return Contact id mapped to its registration.
     */
    fun read(owner: String): Map<String, ContactRegistration>

    /**
     * Persists the full registered-contact set for one account.
     *
     * @param owner Logged-in account that owns the choices.
     * @param values Contact id mapped to its registration.
     */
    fun write(owner: String, values: Map<String, ContactRegistration>)

    /**
     * Reads whether this account has granted its automatic matching consent.
     *
     * @param owner Logged-in account that owns the choice.
     * @return True once automatic contact synchronization was explicitly enabled.
     */
    fun automaticConsent(owner: String): Boolean = false

    /**
     * Persists the account's deliberate automatic-contact-matching choice.
     *
     * @param owner Logged-in account that owns the choice.
     * @param allowed Whether future Android contact reads may be matched automatically.
     */
    fun automaticConsent(owner: String, allowed: Boolean) = Unit

    /**
     * Reads contacts that were deliberately removed from contact-based actions.
     */
    fun removedContacts(owner: String): Set<String> = emptySet()

    /**
     * Stores the set of contacts the user has deliberately removed.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun removedContacts(owner: String, ids: Set<String>) = Unit

    /**
     * Deletes every consent and automatic-matching preference for an account.
     *
     * @param owner Logged-in account whose local choices are removed.
     */
    fun clear(owner: String)

    /** Deletes all contact consent and automatic-matching preferences. */
    fun clearAll()
}
