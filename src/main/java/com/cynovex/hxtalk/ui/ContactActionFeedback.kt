/*
 * Maps a contacts notice to its localized feedback text. Any notice not listed falls back to the
 * generic unavailable message.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.ContactsNotice

@Composable
fun contactActionFeedback(notice: ContactsNotice): String = when (notice) {
    ContactsNotice.ACCOUNT_CHANGED -> stringResource(R.string.contact_action_account_changed)
    // An unavailable contact is reported with the no-account text.
    ContactsNotice.CONTACT_UNAVAILABLE -> stringResource(R.string.contact_action_no_account)
    ContactsNotice.DISCOVERY_RATE_LIMITED -> stringResource(R.string.contact_action_rate_limited)
    else -> stringResource(R.string.contact_action_unavailable)
}
