package com.cynovex.hxtalk.demo

/**
 * User-visible status for the profile save. `submitted...` remembers which
 * revision was submitted and after which save attempt. Only a later
 * successful attempt can confirm that revision.
 */
data class ProfileSaveFeedback(
    val revision: Int = 0,
    val submittedRevision: Int? = null,
    val submittedAfterAttempt: Long = 0,
    val savedRevision: Int? = null,
) {
    /**
     * An edit after a successful save makes this false until that new revision is confirmed.
     */
    val saved: Boolean get() = savedRevision == revision

    fun edited(): ProfileSaveFeedback = copy(revision = revision + 1)

    fun submitted(afterAttempt: Long): ProfileSaveFeedback = copy(
        submittedRevision = revision,
        submittedAfterAttempt = afterAttempt,
        savedRevision = null,
    )

    /**
     * A result is ignored when nothing is pending or its attempt is not newer. After submitting at
     * attempt 3, a result for attempt 3 is ignored and attempt 4 confirms.
     */
    fun finished(attempt: Long, success: Boolean): ProfileSaveFeedback {
        val expected = submittedRevision ?: return this
        if (attempt <= submittedAfterAttempt) return this
        return copy(
            submittedRevision = null,
            savedRevision = expected.takeIf { success },
        )
    }
}
