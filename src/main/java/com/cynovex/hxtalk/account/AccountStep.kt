/*
 * Names each step an AccountState can be at.
 */
package com.cynovex.hxtalk.account

enum class AccountStep { RESTORE, PHONE, PHONE_CODE, PROTECTION, EMAIL_CODE, CONTACTS, HOME, SECURITY, CHANGE_EMAIL, CHANGE_EMAIL_CODES }
