/*
 * Runs one account action and turns its failures into controller state changes. Cancellation is
 * always rethrown untouched. An AuthStatus of 401 resets the session, 429 maps to WAIT and any
 * other status maps to RESPONSE. At the end, busy is cleared only if the controller's generation
 * still equals the version captured at construction, so a run whose generation has moved on leaves
 * busy alone.
 */
package com.cynovex.hxtalk.account

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class WorkBlock(
    private val block: suspend () -> Unit,
    private val version: Int,
    private val controller: AccountController,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: AuthStatus) {
            val status = failure.status
            val problem = when (status) {
                401 -> AuthProblem.SESSION
                429 -> AuthProblem.WAIT
                else -> AuthProblem.RESPONSE
            }
            if (problem == AuthProblem.SESSION) {
                // The stored session is discarded on the io context before the pending challenge
                // and email change are cleared and the state returns to the PHONE step. If the
                // cleanup throws, only STORAGE is reported.
                try {
                    withContext(controller.io) { controller.session.discardInvalidSession() }
                    controller.challenge = null
                    controller.emailChange = null
                    controller.change(AccountState(step = AccountStep.PHONE, problem = problem))
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (cleanupFailure: Exception) {
                    controller.change(controller.state.value.copy(problem = AuthProblem.STORAGE))
                }
            } else {
                controller.change(controller.state.value.copy(problem = problem))
            }
        } catch (failure: AuthFailure) {
            // This path returns to the PHONE step without discarding the stored session.
            if (failure.problem == AuthProblem.SESSION) {
                controller.challenge = null
                controller.emailChange = null
                controller.change(AccountState(step = AccountStep.PHONE, problem = AuthProblem.SESSION))
            } else {
                controller.change(controller.state.value.copy(problem = failure.problem))
            }
        } catch (other: Exception) {
            controller.change(controller.state.value.copy(problem = AuthProblem.RESPONSE))
        } finally {
            if (version == controller.generation) controller.change(controller.state.value.copy(busy = false))
        }
    }
}
