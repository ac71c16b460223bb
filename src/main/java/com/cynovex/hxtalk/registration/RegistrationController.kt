/*
 * Runs a phone-number registration, sign-in and phone-change flow as a step machine and publishes
 * each step as a StateFlow of RegistrationState. Each public action first checks the current step,
 * and most also check that demoCode is present; if a check fails, the action returns without
 * changing anything. Otherwise it replaces the state with a new value or a copy. The code
 * challenge (resend time, expiry and failure count), the confirmed phone and the phone being
 * replaced live in private fields outside the published state. The usual order is start,
 * setPhone/selectCountry, requestCode, confirmCode, then finishProfile or createUnknownProfile.
 * The store is written only after a code is accepted, and by signOut.
 */
package com.cynovex.hxtalk.registration

import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.demo.PreferencesRepository
import com.cynovex.hxtalk.demo.UserPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * When demoCode is null the first step is UNAVAILABLE, and no action can leave it, because every
 * way out of that step needs a non-null demoCode. nowMillis is the only clock the timers use.
 */
class RegistrationController(
    private val store: PreferencesRepository,
    private val nowMillis: () -> Long,
    private val demoCode: LocalDemoCode?,
) {
    /**
     * Read once and used only to choose the initial step and values; later decisions read the
     * store again.
     */
    private val saved = store.read()
    private val _state: MutableStateFlow<RegistrationState>
    val state: StateFlow<RegistrationState>

    init {
        // COMPLETE is restored only for a signed-in, completed profile with a non-blank name and a
        // stored phone that PhoneNumbers.normalize returns unchanged; any other stored data starts
        // at WELCOME.
        val step = when {
            demoCode == null -> RegistrationStep.UNAVAILABLE
            saved.demoSignedIn &&
                saved.demoProfileCompleted &&
                saved.name.isNotBlank() &&
                saved.phoneE164 != null &&
                PhoneNumbers.normalize(saved.phoneE164) == saved.phoneE164 -> RegistrationStep.COMPLETE
            else -> RegistrationStep.WELCOME
        }
        _state = MutableStateFlow(
            RegistrationState(
                step = step,
                phoneE164 = saved.phoneE164,
                name = saved.name.takeUnless { it == "Moje ime" }.orEmpty(),
                mode = saved.mode,
            ),
        )
        state = _state.asStateFlow()
    }

    /**
     * The stored phone that a phone change started from; completeCodeConfirmation requires the
     * session to still hold it.
     */
    private var changingFrom: String? = null
    /**
     * Set only when a code is accepted, and required by createUnknownProfile and finishProfile to
     * equal the shown phoneE164.
     */
    private var confirmedPhone: String? = null
    /**
     * resendAt and expiresAt are absolute times from nowMillis, and failures counts wrong codes
     * within the current challenge.
     */
    private var resendAt = 0L
    private var expiresAt = 0L
    private var failures = 0

    val testCodeHint: String?
        get() = demoCode?.displayedTestCode

    // Stored preferences are reused only while no profile or phone has been set up yet.
    private fun profileSeed(): UserPreferences =
        store.read().takeIf { !it.demoProfileCompleted && it.phoneE164 == null }
            ?: UserPreferences()

    fun startSignIn() = start(RegistrationPurpose.SIGN_IN)
    fun startNewUser() = start(RegistrationPurpose.REGISTER)

    /**
     * A flow can start only from WELCOME. REGISTER pre-fills the name and mode through
     * profileSeed, while SIGN_IN starts from UserPreferences defaults.
     */
    private fun start(purpose: RegistrationPurpose) {
        if (demoCode == null || _state.value.step != RegistrationStep.WELCOME) return
        confirmedPhone = null
        val seed = if (purpose == RegistrationPurpose.REGISTER) {
            profileSeed()
        } else {
            UserPreferences()
        }
        _state.value = RegistrationState(
            purpose = purpose,
            step = RegistrationStep.PHONE,
            name = seed.name.takeUnless { it == "Moje ime" }.orEmpty(),
            mode = seed.mode,
        )
    }

    /**
     * Allowed only from COMPLETE while the store still holds a signed-in session with a phone;
     * that phone is remembered as the number to replace.
     */
    fun startPhoneChange() {
        val current = store.read()
        if (
            demoCode == null ||
            _state.value.step != RegistrationStep.COMPLETE ||
            !current.demoSignedIn ||
            current.phoneE164 == null
        ) {
            return
        }
        changingFrom = current.phoneE164
        confirmedPhone = null
        _state.value = RegistrationState(
            purpose = RegistrationPurpose.CHANGE_PHONE,
            step = RegistrationStep.PHONE,
            name = current.name.takeUnless { it == "Moje ime" }.orEmpty(),
            mode = current.mode,
        )
    }

    /**
     * A cancelled phone change with a live session returns to COMPLETE with the stored values.
     * Every other cancel returns to WELCOME with a default state.
     */
    fun cancel() {
        if (
            demoCode == null ||
            _state.value.step in listOf(RegistrationStep.COMPLETE, RegistrationStep.UNAVAILABLE)
        ) {
            return
        }
        confirmedPhone = null
        expiresAt = 0
        val current = store.read()
        val step = if (_state.value.purpose == RegistrationPurpose.CHANGE_PHONE && current.demoSignedIn) {
            RegistrationStep.COMPLETE
        } else {
            RegistrationStep.WELCOME
        }
        changingFrom = null
        _state.value = if (step == RegistrationStep.COMPLETE) {
            RegistrationState(
                step = step,
                phoneE164 = current.phoneE164,
                name = current.name.takeUnless { it == "Moje ime" }.orEmpty(),
                mode = current.mode,
            )
        } else {
            RegistrationState(step = step)
        }
    }

    /**
     * Returns true only when clearDemoSignIn reports success. A false result or an exception keeps
     * the current step and sets STORAGE.
     */
    fun signOut(): Boolean {
        if (demoCode == null) return false
        return try {
            if (!store.clearDemoSignIn()) {
                fail(RegistrationError.STORAGE)
                false
            } else {
                confirmedPhone = null
                changingFrom = null
                expiresAt = 0
                _state.value = RegistrationState(step = RegistrationStep.WELCOME)
                true
            }
        } catch (_: Exception) {
            fail(RegistrationError.STORAGE)
            false
        }
    }

    /**
     * A phone change must still match the remembered session (otherwise SESSION), may not take a
     * number owned by another profile (otherwise PHONE_IN_USE), and then swaps the number in the
     * store. Otherwise a known profile is signed in directly. An unknown number leads to
     * UNKNOWN_PROFILE for sign-in or PROFILE for registration, and confirmedPhone is kept for the
     * next step.
     */
    private fun completeCodeConfirmation() {
        val current = _state.value
        val confirmed = confirmedPhone ?: return
        try {
            if (current.purpose == RegistrationPurpose.CHANGE_PHONE) {
                val oldPhone = changingFrom
                val session = store.read()
                if (oldPhone == null || !session.demoSignedIn || session.phoneE164 != oldPhone) {
                    fail(RegistrationError.SESSION)
                    return
                }
                // Confirming the same number as before skips the lookup, so re-verifying your own
                // phone is allowed.
                if (confirmed != oldPhone && store.findDemoProfile(confirmed) != null) {
                    fail(RegistrationError.PHONE_IN_USE)
                    return
                }
                if (!store.replaceDemoPhone(oldPhone, confirmed)) {
                    fail(RegistrationError.STORAGE)
                    return
                }
                changingFrom = null
                confirmedPhone = null
                _state.value = current.copy(step = RegistrationStep.COMPLETE, error = null)
                return
            }
            // A stored profile with a blank name counts as no profile.
            val existing = store.findDemoProfile(confirmed)?.takeIf { it.name.isNotBlank() }
            if (existing != null) {
                store.save(existing.copy(demoSignedIn = true))
                confirmedPhone = null
                _state.value = current.copy(
                    step = RegistrationStep.COMPLETE,
                    name = existing.name,
                    mode = existing.mode,
                    error = null,
                )
            } else {
                val seed = profileSeed()
                _state.value = current.copy(
                    step = if (current.purpose == RegistrationPurpose.SIGN_IN) {
                        RegistrationStep.UNKNOWN_PROFILE
                    } else {
                        RegistrationStep.PROFILE
                    },
                    name = seed.name.takeUnless { it == "Moje ime" }.orEmpty(),
                    mode = seed.mode,
                    error = null,
                )
            }
        } catch (_: Exception) {
            confirmedPhone = null
            fail(RegistrationError.STORAGE)
        }
    }

    /**
     * Turns a sign-in with an unknown number into a registration, keeping confirmedPhone so
     * finishProfile accepts it without a new code.
     */
    fun createUnknownProfile() {
        if (
            demoCode == null ||
            _state.value.step != RegistrationStep.UNKNOWN_PROFILE ||
            confirmedPhone != _state.value.phoneE164
        ) {
            return
        }
        _state.value = _state.value.copy(
            step = RegistrationStep.PROFILE,
            purpose = RegistrationPurpose.REGISTER,
            error = null,
        )
    }

    fun setPhone(value: String) {
        if (_state.value.step == RegistrationStep.PHONE) {
            // Input is capped at 64 characters.
            _state.value = _state.value.copy(phoneInput = value.take(64), error = null)
        }
    }

    fun selectCountry(value: PhoneCountry) {
        if (_state.value.step == RegistrationStep.PHONE) _state.value = _state.value.copy(country = value, error = null)
    }

    /**
     * If the number does not normalize for the chosen country, a PHONE error is set and the step
     * stays at PHONE. On success a fresh challenge starts, and resendSeconds 30 matches the 30 000
     * ms set in resetChallenge.
     */
    fun requestCode() {
        if (demoCode == null || _state.value.step != RegistrationStep.PHONE) return
        val normalized = PhoneNumbers.normalize(_state.value.phoneInput, _state.value.country)
        if (normalized == null) {
            fail(RegistrationError.PHONE)
            return
        }
        resetChallenge()
        _state.value = _state.value.copy(
            step = RegistrationStep.CODE,
            phoneE164 = normalized,
            resendSeconds = 30,
            error = null,
        )
    }

    fun refreshCountdown() {
        if (_state.value.step != RegistrationStep.CODE) return
        // Rounds up to whole seconds: 1 ms left gives (1 + 999) / 1000 = 1, 30 000 ms gives 30,
        // and a past resendAt is clamped to 0.
        val seconds = ((resendAt - nowMillis()).coerceAtLeast(0) + 999) / 1_000
        _state.value = _state.value.copy(resendSeconds = seconds.toInt())
    }

    /**
     * The countdown is refreshed first, so a WAIT error shows the current seconds. A resend also
     * restarts the expiry and clears the failure count.
     */
    fun resendCode() {
        if (demoCode == null || _state.value.step != RegistrationStep.CODE) return
        refreshCountdown()
        if (nowMillis() < resendAt) {
            fail(RegistrationError.WAIT)
            return
        }
        resetChallenge()
        _state.value = _state.value.copy(resendSeconds = 30, error = null)
    }

    /**
     * Gives a 30-second resend delay and a 5-minute expiry (300 000 ms), and drops any earlier
     * confirmation.
     */
    private fun resetChallenge() {
        resendAt = nowMillis() + 30_000
        expiresAt = nowMillis() + 300_000
        failures = 0
        confirmedPhone = null
    }

    /**
     * Checks run in order: expiry, lockout, format, then the code itself. For example, the fifth
     * wrong code sets failures to 5 and reports CODE_LOCKED, and later attempts stay locked even
     * with the right code until a new challenge starts. Past expiresAt, CODE_EXPIRED is reported
     * first.
     */
    fun confirmCode(code: String) {
        if (demoCode == null || _state.value.step != RegistrationStep.CODE) return
        when {
            nowMillis() >= expiresAt -> fail(RegistrationError.CODE_EXPIRED)
            failures >= 5 -> fail(RegistrationError.CODE_LOCKED)
            // Exactly six ASCII digits.
            !code.matches(Regex("[0-9]{6}")) -> fail(RegistrationError.CODE_FORMAT)
            !demoCode.accepts(code) -> {
                failures += 1
                fail(
                    if (failures >= 5) {
                        RegistrationError.CODE_LOCKED
                    } else {
                        RegistrationError.CODE_WRONG
                    },
                )
            }
            else -> {
                confirmedPhone = _state.value.phoneE164
                completeCodeConfirmation()
            }
        }
    }

    /**
     * Going back to PHONE clears the confirmation and expiry, so the number must be verified
     * again. phoneInput and country are kept for editing.
     */
    fun editPhone() {
        if (_state.value.step !in listOf(
                RegistrationStep.CODE, RegistrationStep.PROFILE, RegistrationStep.UNKNOWN_PROFILE,
            )
        ) return
        confirmedPhone = null
        expiresAt = 0
        _state.value = _state.value.copy(step = RegistrationStep.PHONE, phoneE164 = null, error = null)
    }

    fun setName(value: String) {
        if (_state.value.step == RegistrationStep.PROFILE) {
            // Names are capped at 60 characters here, and trimmed and checked in finishProfile.
            _state.value = _state.value.copy(name = value.take(60), error = null)
        }
    }

    fun setMode(value: ParticipationMode) {
        if (_state.value.step == RegistrationStep.PROFILE) _state.value = _state.value.copy(mode = value)
    }

    /**
     * Requires a confirmed phone equal to the shown one and a trimmed name with no control
     * characters. The saved record starts from profileSeed, so earlier stored preferences survive
     * only when no profile or phone existed yet.
     */
    fun finishProfile() {
        val current = _state.value
        if (
            demoCode == null ||
            current.step != RegistrationStep.PROFILE ||
            confirmedPhone == null ||
            confirmedPhone != current.phoneE164
        ) {
            return
        }
        val name = current.name.trim()
        if (name.isEmpty() || name.any(Char::isISOControl)) {
            fail(RegistrationError.NAME)
            return
        }
        try {
            store.save(
                profileSeed().copy(
                    name = name,
                    mode = current.mode,
                    phoneE164 = confirmedPhone,
                    demoSignedIn = true,
                    demoProfileCompleted = true,
                ),
            )
            confirmedPhone = null
            _state.value = current.copy(step = RegistrationStep.COMPLETE, name = name, error = null)
        } catch (_: Exception) {
            fail(RegistrationError.STORAGE)
        }
    }

    /**
     * Only sets the error and keeps the step; the setters clear it on the next edit.
     */
    private fun fail(error: RegistrationError) {
        _state.value = _state.value.copy(error = error)
    }
}
