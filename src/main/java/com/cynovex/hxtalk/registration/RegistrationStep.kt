/*
 * Declares seven states, ordered from WELCOME through COMPLETE, with UNAVAILABLE declared last.
 */
package com.cynovex.hxtalk.registration

/** 注册流程中的单一页面状态。 */
enum class RegistrationStep {
    WELCOME,
    PHONE,
    CODE,
    UNKNOWN_PROFILE,
    PROFILE,
    COMPLETE,
    UNAVAILABLE
}
