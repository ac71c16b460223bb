/*
 * Drives sign-in and account onboarding as a step machine whose current AccountState is published
 * through a StateFlow. Public actions check the current step and busy flag, then either update the
 * state directly or hand a suspending block to work(), which runs it in the scope with server
 * calls on the io dispatcher and maps failures back to an earlier step. Phone sign-in goes either
 * through api.challenge and session.confirmPhone or, when a FirebasePhoneGateway is supplied,
 * through its request and event channel. The pending challenge and emailChange records live
 * outside the state and are cleared whenever a flow ends, is cancelled or is left.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.registration.PhoneCountry
import com.cynovex.hxtalk.registration.PhoneNumbers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountController(
  internal val api: AuthApi,
  internal val session: AuthSession,
  private val scope: CoroutineScope,
  internal val io: CoroutineDispatcher = Dispatchers.IO,
  internal val incomingBootstrap: () -> AuthProfile? = { null },
  private val firebasePhone: FirebasePhoneGateway? = null,
  private val clock: () -> Long = System::currentTimeMillis,
) {
  internal var challenge: AuthChallenge? = null
  internal var emailChange: AuthEmailChange? = null
  private val mutable = MutableStateFlow(AccountState())
  val state: StateFlow<AccountState> = mutable.asStateFlow()
  // Bumped by each work() call and by leave(); a finished block updates busy or problem only while
  // its number still matches.
  internal var generation = 0
  private var task: Job? = null
  // Step the email verification started from, either PROTECTION or SECURITY; chooses where
  // confirm, cancel, skip and failures land.
  private var emailReturn = AccountStep.PROTECTION
  internal var firebaseRequest: FirebasePhoneRequest? = null
  // Coroutine that waits for Firebase events after the code is sent; it runs outside work(), so it
  // does not keep busy set.
  private var firebaseObserver: Job? = null
  val firebasePhoneEnabled: Boolean get() = firebasePhone != null

  fun restore() {
    if (state.value.step != AccountStep.RESTORE) return
    work {
      // With nothing saved, the state becomes a fresh PHONE step and nothing is loaded.
      if (!withContext(io){session.hasSaved()}) { mutable.value=AccountState(AccountStep.PHONE); return@work }
      // Timing for the profile load, for example 25_000_000 ns becomes 25 ms.
      val started=System.nanoTime()
      CallSetupTiming.mark(CallSetupStage.APP_PROFILE_LOADING)
      // A profile from incomingBootstrap is used first; the stored session profile is used only
      // when it returns null.
      val profile=withContext(io){incomingBootstrap() ?: session.profile()}
      CallSetupTiming.mark(CallSetupStage.APP_PROFILE_READY, elapsedMs = (System.nanoTime()-started)/1_000_000)
      mutable.value=AccountState(withContext(io){session.onboarding()}, profile=profile)
    }
  }
  fun setPhone(value:String){ if(!state.value.busy&&state.value.step==AccountStep.PHONE) mutable.value=state.value.copy(phoneInput=value.take(64),problem=null) }
  // The typed number is cleared because it was entered for the previous country.
  fun country(value:PhoneCountry){ if(!state.value.busy&&state.value.step==AccountStep.PHONE) mutable.value=state.value.copy(country=value,phoneInput="",problem=null) }
  fun requestPhone(){ if(state.value.step!=AccountStep.PHONE)return
    val phone=PhoneNumbers.normalize(state.value.phoneInput,state.value.country)
    if(phone==null){ mutable.value=state.value.copy(problem=AuthProblem.PHONE); return}
    if(firebasePhone!=null){ startFirebase(phone,false); return}
    // The new challenge is stored before the step changes, so remaining() reads its resendAt for
    // the countdown.
    work{challenge=withContext(io){api.challenge("phone",phone)}; mutable.value=state.value.copy(step=AccountStep.PHONE_CODE,phoneInput="",phone=phone,retrySeconds=remaining(),problem=null)}
  }
  fun confirmPhone(code:String){ val pending=challenge?:return; if(state.value.step!=AccountStep.PHONE_CODE) return
    if(firebasePhone!=null){
      // The Firebase path checks the code shape locally and accepts exactly six digits.
      if(!Regex("[0-9]{6}").matches(code)){ mutable.value=state.value.copy(problem=AuthProblem.CODE); return}
      // No live Firebase request, for example after clearFirebase(), reports EXPIRED instead of
      // confirming.
      val request=firebaseRequest; if(request==null){ mutable.value=state.value.copy(problem=AuthProblem.EXPIRED); return}
      work{val token=request.confirm(code); finishFirebase(pending,token)}
      return
    }
    // While the profile loads, the step shows RESTORE; the final state is then built from the step
    // the session returned.
    work{val next=withContext(io){session.confirmPhone(pending,code)}; challenge=null; mutable.value=state.value.copy(step=AccountStep.RESTORE); mutable.value=AccountState(next, profile=withContext(io){session.profile()})}
  }
  fun editPhone(){ if(!state.value.busy&&state.value.step==AccountStep.PHONE_CODE){clearFirebase(); challenge=null; mutable.value=AccountState(AccountStep.PHONE)} }
  fun resend(){ if(state.value.step!in setOf(AccountStep.PHONE_CODE,AccountStep.EMAIL_CODE))return
    if(remaining()>0){ mutable.value=state.value.copy(problem=AuthProblem.WAIT); return}
    // With Firebase, a resend starts a new verification for the same phone with the resend flag
    // set.
    if(firebasePhone!=null&&state.value.step==AccountStep.PHONE_CODE){startFirebase(state.value.phone,true);return}
    // The replacement challenge carries its own resendAt, which restarts the countdown.
    work{challenge=withContext(io){resendChallenge(this@AccountController)}; mutable.value=state.value.copy(retrySeconds=remaining(),problem=null)} }

  // The observer is cancelled before its request is closed, and the gateway is cleared last.
  private fun clearFirebase(){firebaseObserver?.cancel(); firebaseObserver=null; firebaseRequest?.close(); firebaseRequest=null; firebasePhone?.clear()}
  internal suspend fun finishFirebase(pending:AuthChallenge,token:String){
    val next=withContext(io){session.confirmFirebase(pending,token)}
    // Protection is skipped for Firebase sign-ins; continue straight to contacts.
    val resolved = if(next==AccountStep.PROTECTION){withContext(io){session.advance(AccountStep.CONTACTS)}; AccountStep.CONTACTS}else next
    clearFirebase(); challenge=null; mutable.value=state.value.copy(step=AccountStep.RESTORE)
    // A fresh state is built, so inputs, problems and countdown from the sign-in screens are
    // dropped.
    mutable.value=AccountState(resolved, profile=withContext(io){session.profile()})
  }

  private fun startFirebase(phone:String,resend:Boolean){
    val gateway=firebasePhone?:return
    work{
      // The server challenge is prepared before the gateway starts, so a server failure never
      // opens a Firebase request.
      val pending=withContext(io){api.prepareFirebase(phone)}
      // Any earlier observer and request are dropped so a second start cannot leave two requests
      // sending events.
      firebaseObserver?.cancel(); firebaseRequest?.close()
      val request=gateway.start(phone, resend); firebaseRequest=request; challenge=pending
      // Only the first event decides this call: Failed becomes an AuthFailure that work() rolls
      // back to PHONE, and Verified signs in without a typed code.
      when(val first=request.events.receive()){
        is FirebasePhoneEvent.Failed -> throw AuthFailure(first.problem)
        is FirebasePhoneEvent.Verified -> finishFirebase(pending, first.token)
        FirebasePhoneEvent.CodeSent -> {
          mutable.value=state.value.copy(step=AccountStep.PHONE_CODE,phoneInput="",phone=phone,retrySeconds=remaining(),problem=null)
          // Events after CodeSent are handled in the background so the user can type the code
          // meanwhile.
          firebaseObserver=scope.launch{observeFirebase(request, pending)}
        }
      }
    }
  }

  private suspend fun observeFirebase(request: FirebasePhoneRequest, pending: AuthChallenge){
    // Handles exactly one more event; an error shows only if the user is still on the code screen,
    // and a verification is skipped when another work block is already busy.
    when(val event=request.events.receive()){
      is FirebasePhoneEvent.Failed -> if(state.value.step==AccountStep.PHONE_CODE) mutable.value=state.value.copy(problem=event.problem)
      is FirebasePhoneEvent.Verified -> work{finishFirebase(pending, event.token)}
      FirebasePhoneEvent.CodeSent -> Unit
    }
  }

  // Runs one step at a time; results of superseded runs are ignored.
  internal fun work(block:suspend ()->Unit){ if(state.value.busy)return; val number=++generation; mutable.value=state.value.copy(busy=true,problem=null)
    // Cancellation from leave() also ends up here, but the generation check makes it change
    // nothing.
    task=scope.launch{runCatching{block()}.onFailure{ if(number==generation) when(it){is AuthFailure->{
      // An AuthFailure rolls the flow back one stage, for example PHONE_CODE to PHONE or
      // CHANGE_EMAIL_CODES to SECURITY, and any other error keeps the step and reports NETWORK.
      val message=state.value; val next=when(message.step){
        AccountStep.CHANGE_EMAIL_CODES,AccountStep.CHANGE_EMAIL->AccountStep.SECURITY
        AccountStep.EMAIL_CODE->if(emailReturn==AccountStep.PROTECTION)AccountStep.PROTECTION else AccountStep.SECURITY
        AccountStep.PHONE_CODE->AccountStep.PHONE
        else->message.step
      }
      mutable.value=message.copy(busy=false,step=next,problem=it.problem)};else->mutable.value=state.value.copy(busy=false,problem=AuthProblem.NETWORK)} }.onSuccess{ if(number==generation)mutable.value=state.value.copy(busy=false,problem=null)} } }
  // Seconds until a code may be resent, rounded up.
  private fun remaining(): Int {
    val source = if (state.value.step == AccountStep.CHANGE_EMAIL_CODES)
      emailChange?.let { maxOf(it.phone.resendAt, it.email.resendAt) }
    else challenge?.resendAt
    // Example: resendAt 1500 ms ahead gives (1500 + 999) / 1000 = 2 seconds; a time already passed
    // gives 0.
    return source?.let { ((it - clock()).coerceAtLeast(0) + 999) / 1000 }?.toInt() ?: 0
  }
  // Recomputes the countdown from the clock.
  fun tick(){ mutable.value=state.value.copy(retrySeconds=remaining()) }
  // Replaces the state wholesale without any step or busy check.
  internal fun change(value:AccountState){ mutable.value=value }

  fun setEmail(value:String){ if(!state.value.busy&&state.value.step in setOf(AccountStep.PROTECTION,AccountStep.SECURITY,AccountStep.CHANGE_EMAIL)) mutable.value=state.value.copy(emailInput=value.take(254),problem=null) }
  fun requestEmail(){
    if(firebasePhone!=null){mutable.value=state.value.copy(problem=AuthProblem.EMAIL_CHANGE_UNAVAILABLE);return}
    if(state.value.step !in setOf(AccountStep.PROTECTION,AccountStep.SECURITY)) return
    // With an email already on file, this opens the change-email screen instead of sending a code.
    state.value.profile?.email?.let{ if(!state.value.busy) mutable.value=state.value.copy(step=AccountStep.CHANGE_EMAIL,emailInput="",problem=null); return}
    val email=state.value.emailInput.trim()
    if(!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) { mutable.value=state.value.copy(problem=AuthProblem.EMAIL); return }
    // The starting step is recorded inside the block, so the step at the moment the work runs
    // decides where the flow returns.
    work{emailReturn=state.value.step; challenge=withContext(io){session.emailChallenge(email)}; mutable.value=state.value.copy(step=AccountStep.EMAIL_CODE,retrySeconds=remaining(),problem=null)} }
  fun confirmEmail(code:String){ val pending=challenge?:return; if(state.value.step!=AccountStep.EMAIL_CODE) return
    // From PROTECTION the session is first advanced to CONTACTS, so onboarding moves on after the
    // email is confirmed.
    work{withContext(io){session.confirmEmail(pending,code)}; challenge=null; if(emailReturn==AccountStep.PROTECTION) withContext(io){session.advance(AccountStep.CONTACTS)}; mutable.value=state.value.copy(step=AccountStep.RESTORE)
      val profile=withContext(io){session.profile()}; mutable.value=if(emailReturn==AccountStep.PROTECTION)AccountState(AccountStep.CONTACTS,profile=profile)else AccountState(AccountStep.SECURITY,profile=profile) } }
  // Skipping is allowed from PROTECTION, or from its code screen when that screen was opened from
  // PROTECTION.
  fun skipEmail(){ if(state.value.step!=AccountStep.PROTECTION&&(state.value.step!=AccountStep.EMAIL_CODE||emailReturn!=AccountStep.PROTECTION))return
    work{withContext(io){session.advance(AccountStep.CONTACTS)}; challenge=null; mutable.value=AccountState(AccountStep.CONTACTS,profile=state.value.profile)} }
  fun cancelEmail(){ if(!state.value.busy&&state.value.step==AccountStep.EMAIL_CODE){challenge=null; mutable.value=state.value.copy(step=emailReturn,emailInput="",problem=null)} }

  fun requestEmailChange(){
    if(firebasePhone!=null){mutable.value=state.value.copy(problem=AuthProblem.EMAIL_CHANGE_UNAVAILABLE);return}
    if(state.value.step !in setOf(AccountStep.CHANGE_EMAIL,AccountStep.CHANGE_EMAIL_CODES)) return
    // From the code screen, this acts as a resend and is refused until both codes may be sent
    // again.
    if(state.value.step==AccountStep.CHANGE_EMAIL_CODES&&remaining()>0){ mutable.value=state.value.copy(problem=AuthProblem.WAIT); return }
    val email=state.value.emailInput.trim()
    // An email equal to the current one is rejected like a malformed one.
    if(!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)||email==state.value.profile?.email){ mutable.value=state.value.copy(problem=AuthProblem.EMAIL); return }
    // The step is reset to CHANGE_EMAIL first, so a failure maps back to SECURITY, and tick() runs
    // after the step changes so remaining() uses the later of the two resend times.
    work{emailChange=null; mutable.value=state.value.copy(step=AccountStep.CHANGE_EMAIL); emailChange=withContext(io){session.beginEmailChange(email)}; mutable.value=state.value.copy(step=AccountStep.CHANGE_EMAIL_CODES,problem=null); tick()} }

  fun confirmEmailChange(phoneCode:String, emailCode:String){ val pending=emailChange?:return; if(state.value.step!=AccountStep.CHANGE_EMAIL_CODES) return
    // On a NETWORK failure the pending change is dropped and the step set to RESTORE before
    // rethrowing, so work() keeps RESTORE; other failures return to SECURITY.
    work{try{withContext(io){session.confirmEmailChange(pending, phoneCode, emailCode)}}catch(error:AuthFailure){ if(error.problem==AuthProblem.NETWORK){emailChange=null; mutable.value=state.value.copy(step=AccountStep.RESTORE)}; throw error}
      emailChange=null; mutable.value=state.value.copy(step=AccountStep.RESTORE)
      mutable.value=AccountState(AccountStep.SECURITY, profile=withContext(io){session.profile()})} }

  fun cancelEmailChange(){ if(!state.value.busy&&state.value.step in setOf(AccountStep.CHANGE_EMAIL,AccountStep.CHANGE_EMAIL_CODES)){emailChange=null; mutable.value=state.value.copy(step=AccountStep.SECURITY,emailInput="",problem=null)} }

  fun contactsResult(@Suppress("UNUSED_PARAMETER") granted:Boolean){ if(state.value.step!=AccountStep.CONTACTS)return
    // The permission result is ignored; onboarding always advances to HOME.
    work{withContext(io){session.advance(AccountStep.HOME)}; mutable.value=AccountState(AccountStep.HOME,profile=state.value.profile)} }
  fun openSecurity(){ if(state.value.step==AccountStep.HOME) mutable.value=state.value.copy(step=AccountStep.SECURITY,problem=null) }
  fun home(){ if(!state.value.busy&&state.value.step==AccountStep.SECURITY) mutable.value=state.value.copy(step=AccountStep.HOME,problem=null) }
  fun logout(){ if(state.value.step !in setOf(AccountStep.HOME,AccountStep.SECURITY)) return
    // The session is logged out before local Firebase and challenge state is cleared.
    work{withContext(io){session.logout()}; clearFirebase(); challenge=null; emailChange=null; mutable.value=AccountState(AccountStep.PHONE)} }
  // Raising generation makes a running block's completion a no-op, then every pending record is
  // dropped and the state reset to its default.
  fun leave(){ generation+=1; task?.cancel(); task=null; challenge=null; emailChange=null; clearFirebase(); mutable.value=AccountState() }
}
