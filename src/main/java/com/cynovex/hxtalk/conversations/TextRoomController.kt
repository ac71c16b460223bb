/*
 * Runs one user's text room: a single mutex serializes every server request, a poll loop calls
 * refresh every 5 seconds while visible, and refresh lists or snapshots rooms, joins, heartbeats,
 * opens the socket and flushes queued sends. Socket frames go through frame() into the timeline,
 * and published state is copied into the state flow. Call transcripts are accepted only after
 * confirmMockTranscript records a consent. The generation counter makes callbacks from superseded
 * sockets no-ops, and mockRevision makes in-flight confirmations fail. After close() every entry
 * point returns early.
 */
package com.cynovex.hxtalk.conversations

import com.cynovex.hxtalk.call.SttBinding
import com.cynovex.hxtalk.call.SttBindingStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

internal class TextRoomController(internal val user: String,private val api:TextRoomApi,private val scope:CoroutineScope,internal val now:()->Long,internal val voiceChoices:RoomVoiceChoices=RoomVoiceChoices.memory(),private val mockTranscripts:Boolean=false,private val asyncTranscripts:Boolean=false,private val mockCall:()->MockTranscriptCall?={null},internal val immediateTypedSend:Boolean=false,private val durableHistory:Boolean=false,private val archive:suspend(String,RoomText)->Unit={_,_->}){
 // The two transcript modes exclude each other; passing both as true throws
 // IllegalArgumentException at construction.
 init{require(!(mockTranscripts&&asyncTranscripts))}
 // Half of Long.MIN_VALUE, so now()-heartbeat cannot overflow before the first heartbeat.
 internal val m=MutableStateFlow(TextRoomState()); val state=m.asStateFlow(); internal val timeline=TextTimeline(user); internal val mutex=Mutex(); val diagnostics=TextRoomDiagnostics(now); private var heartbeat=Long.MIN_VALUE/2; private var socket:WebSocket?=null; private var poll:Job?=null; private var socketReady=false; private var selectedConfirmed=false; internal var generation=0; internal val acks=linkedSetOf<Pair<String,String>>(); private val archived=linkedSetOf<Pair<String,String>>(); private var pendingSends=0
 // Once retainedForCall is set, visible(false) is ignored until close() clears it.
 internal var visible=false; private var close=false; private var speech:TextRoomSpeech?=null; private var screenOwner:Any?=null; private var retainedForCall=false; private var roomsConfirmed=false
 // Holds the requested targets and the new room id only while create() moves from the POST to
 // select.
 internal var creation:Pair<List<String>,String>?=null
 private val mockStatus=MutableStateFlow("Transkript nije potvrđen.")
 val mockTranscriptStatus=mockStatus.asStateFlow()
 private var mockConsent:MockTranscriptConsent?=null
 private var observedMockCall:MockTranscriptCall?=null
 private var mockRevision=0L
 internal val callTranscriptsAvailable:Boolean get() = mockTranscripts || asyncTranscripts
 // The archive callback runs for every call; with durableHistory the pair is also recorded so the
 // timeline can release archived entries, and the set is trimmed to 1000 by dropping its oldest
 // insertion first.
 internal suspend fun archiveMessage(room:String,message:RoomText){
  archive(room,message)
  if(durableHistory){
   archived+=message.author to message.id
   timeline.releaseArchived(archived)
   while(archived.size>1000)archived-=archived.first()
  }
 }
 // Calls are compared by equality, so any change of call, including to or from null, discards
 // consent and transcripts.
 fun mockCallChanged(){
  if(!callTranscriptsAvailable)return
  val next=mockCall()
  if(next!=observedMockCall){ observedMockCall=next; invalidateMock() }
 }
 // Increments the revision so a confirmation still in flight fails its final check, and drops
 // transcript messages together with their unsent acks.
 internal fun invalidateMock(){
  if(asyncTranscripts)SttBindingStore.clear(user)
  mockRevision++
  mockConsent=null
  val removed=timeline.messages.filter{it.kind==RoomTextKind.TRANSCRIPT}.map{it.author to it.id}.toSet()
  acks.removeAll(removed)
  timeline.clearTranscripts()
  m.value=m.value.copy(messages=timeline.messages)
  mockStatus.value="Transkript nije potvrđen. Potvrdite vezu na oba telefona."
 }
 // Revision, generation and session epoch are captured before the network calls and checked again
 // after them, so a socket restart or invalidation during either request aborts the confirmation;
 // safely turns a failed check into a notice.
 fun confirmMockTranscript()=command{
  check(callTranscriptsAvailable && visible && m.value.online)
  mockCallChanged()
  val call=checkNotNull(mockCall()) { "No active call" }
  // The call must have 2 to 4 users including this one, and its user set must equal the room's
  // members exactly.
  check(validUuid(call.id) && user in call.users && call.users.size in 2..4)
  val room=checkNotNull(m.value.selected) { "No room" }
  check(room.open && room.members.map{it.user}.toSet()==call.users && room.members.all{it.participating && it.connected})
  val expectedRevision=mockRevision
  val epoch=generation
  val session=checkNotNull(api.mockSessionEpoch()) { "No test session" }
  val bound=request("POST","/stt/calls/${call.id}/binding",JSONObject().put("conversation_room_id",room.id))
  val binding=bound.getString("binding_id")
  check(validUuid(binding) && bound.get("ready") is Boolean)
  val snapshot=request("GET","/rooms/${room.id}").getJSONObject("room")
  // A server_time of zero or below fails the check on the next lines.
  val boundAt=snapshot.getLong("server_time")
  val observedAt=now(); val serverSynchronized=boundAt>0
  check(serverSynchronized && TextRoomWire.room(snapshot).let{fresh->fresh.id==room.id && fresh.open && fresh.members.map{it.user}.toSet()==call.users && fresh.members.all{it.participating && it.connected}})
  check(api.mockSessionEpoch()==session && mockCall()==call && generation==epoch && mockRevision==expectedRevision && visible && m.value.selected?.id==room.id)
  mockConsent=MockTranscriptConsent(call,room.id,binding,session,epoch,boundAt,observedAt)
  // The binding is stored for async transcripts only when the server reports it ready; otherwise
  // only the local consent is kept.
  if(asyncTranscripts&&bound.getBoolean("ready"))SttBindingStore.set(SttBinding(user,call.id,room.id,binding,session,epoch))
  mockStatus.value=if(bound.getBoolean("ready"))"Veza transkripta potvrđena na oba telefona." else "Potvrđeno na ovom telefonu. Drugi sudionik mora zasebno potvrditi istu sobu."
 }
 // Registers a choice for each room the user takes part in; the shown voice comes from the
 // selected room, then the first active room, then the preferred voice.
 private fun voiceState(){
  val active=m.value.rooms.filter{it.open&&it.member(user)?.participating==true}
  active.forEach{voiceChoices.forRoom(it.id) }
  val selected=m.value.selected?.takeIf{it.open&&it.member(user)?.participating==true}
  // The voice can only be changed once the rooms are known and the user takes part in none of them.
  val lock=!roomsConfirmed || active.isNotEmpty() || selected!=null
  m.value=m.value.copy(senderVoice=(selected?:active.firstOrNull())?.id?.let(voiceChoices::forRoom)?:voiceChoices.preferred,voiceLocked=lock)
 }
 // Refreshes first so the lock reflects current server membership; a locked voice fails check, and
 // safely reports it.
 fun chooseSenderVoice(voice:SenderVoice){ command{check(visible); require(voice!=SenderVoice.UNSPECIFIED); refresh(); check(!m.value.voiceLocked); voiceChoices.choose(voice); voiceState()} }
 // A replaced observer is told there is no visible, online room; runCatching keeps observer errors
 // from reaching the caller.
 fun speech(observer:TextRoomSpeech?){ if(speech!==observer)runCatching{speech?.context(m.value.selected,false,false)}; speech=observer; speechContext() }
 fun speechVisible(observer:TextRoomSpeech,value:Boolean){if(speech===observer)visible(value)}
 fun attachScreen(owner:Any,value:Boolean){screenOwner=owner;visible(value)}
 fun screenVisible(owner:Any,value:Boolean){if(screenOwner===owner)visible(value)}
 fun detachScreen(owner:Any){if(screenOwner===owner){screenOwner=null;visible(false)}}
 fun retainForCall(){if(close)return;retainedForCall=true;visible(true)}
 fun detachSpeech(observer:TextRoomSpeech){if(speech===observer){visible(false);speech=null}}
 private fun speechContext(){runCatching{speech?.context(m.value.selected,visible,m.value.online)}}
 // The poll loop holds the mutex for each refresh, so it never overlaps commands, sends or frame
 // handling; hiding cancels the loop and takes the room offline.
 fun visible(value:Boolean){
  if(close||(retainedForCall&&!value)||visible==value)return
  visible=value
  if(value)poll=scope.launch{while(isActive){mutex.withLock{safely{refresh()}};delay(5_000)}}
  else{poll?.cancel();poll=null;stopSocket();m.value=m.value.copy(online=false)}
  speechContext()
 }
 // Incrementing generation turns any frame or close callback from the cancelled socket into a
 // no-op.
 internal fun stopSocket(){
  if(callTranscriptsAvailable)invalidateMock()
  generation++; socket?.cancel(); socket=null; selectedConfirmed=false; socketReady=false; m.value=m.value.copy(online=false); speechContext()
 }
 internal fun publish(){ m.value=m.value.copy(messages=timeline.messages); voiceState(); speechContext() }
 // Online needs an open, ready socket, a confirmed selection and this user both participating and
 // connected; a STATE trace is written only when the value changes.
 private fun connectionState(){
  val room=m.value.selected
  val ready=!close && visible && socket!=null && socketReady && selectedConfirmed && room?.open==true && room.member(user)?.let{it.participating&&it.connected}==true
  if(m.value.online!=ready){m.value=m.value.copy(online=ready); trace(TextRoomPhase.STATE)}
  speechContext()
 }
 internal fun trace(phase:TextRoomPhase,fault:TextRoomFault=TextRoomFault.NONE,status:Int?=null,durationMs:Long=0,waitMs:Long=0){diagnostics.record(phase,fault,status,durationMs,waitMs,m.value.online,socketReady,selectedConfirmed)}
 // Phase comes from method and path: GET "/rooms" is LIST, any other GET is SNAPSHOT, and POST
 // "/rooms" matches no suffix so it is COMMAND; a response that arrives after close is discarded
 // as a cancellation.
 internal suspend fun request(method:String,path:String,body:JSONObject?=null):JSONObject{
  val phase=if(path=="/rooms"&&method=="GET")TextRoomPhase.LIST else if(method=="GET")TextRoomPhase.SNAPSHOT else if(path.endsWith("/join"))TextRoomPhase.JOIN else if(path.endsWith("/heartbeat"))TextRoomPhase.HEARTBEAT else if(path.endsWith("/messages"))TextRoomPhase.SEND else TextRoomPhase.COMMAND
  val started=now()
  return try{api.request(method,path,body).also{if(close)throw CancellationException("Text room closed");trace(phase,durationMs=now()-started)}}
  catch(e:CancellationException){throw e}
  catch(e:Exception){trace(phase,textRoomFault(e),status=(e as? RoomFailure)?.status,durationMs=now()-started);throw e}
 }
 private fun connectionFailure(error:Exception){
  if(close)return
  selectedConfirmed=false
  m.value=m.value.copy(online=false)
  trace(TextRoomPhase.STATE,textRoomFault(error),(error as? RoomFailure)?.status)
  speechContext()
 }
 // Used only while retained for a call; it traces like request, and a null result makes refresh
 // fall back to the room list.
 private suspend fun refreshBoundRoom(id:String):JSONObject?{
  val started=now()
  return try{api.refreshBoundRoom(id)?.also{if(close)throw CancellationException("Text room closed");trace(TextRoomPhase.SNAPSHOT,durationMs=now()-started)}}
  catch(e:CancellationException){throw e}catch(e:Exception){trace(TextRoomPhase.SNAPSHOT,textRoomFault(e),(e as? RoomFailure)?.status,now()-started);throw e}
 }
 // Cancellation is rethrown so coroutines can stop; any other failure drops transcript consent,
 // takes the room offline and sets a notice, which is marked as an error only when the failure is
 // not transient.
 internal suspend fun safely(block:suspend()->Unit){
  try{block()}catch(e:CancellationException){throw e}
  catch(e:RoomFailure){
   if(callTranscriptsAvailable)invalidateMock()
   connectionFailure(e)
   val retryable=transientTextRoomFailure(e)
   m.value=m.value.copy(notice=when{
    retryable->"Poruke se ponovno povezuju…"
    e.status==404->"API soba nije dostupan ili pristup nije dopušten. Potrebna je odobrena testna konfiguracija backenda."
    e.status==409->"Soba je zatvorena, korisnik je zauzet ili nema slobodnih mjesta. Osvježite stanje."
    e.status==401->"Prijava nije potvrđena. Provjerite postojeći ekran prijave."
    else->"Zahtjev nije dovršen. Provjerite vezu i stanje sobe."
   },noticeIsError=!retryable)
  }catch(e:Exception){
   if(callTranscriptsAvailable)invalidateMock()
   connectionFailure(e)
   val retryable=transientTextRoomFailure(e)
   m.value=m.value.copy(
    notice=if(retryable)"Poruke se ponovno povezuju…" else "Poruke trenutačno nisu dostupne. Provjerava se veza.",
    noticeIsError=!retryable
   )
  }
 }
 // retainedForCall is cleared first so visible(false) takes effect, and close is set last because
 // visible and command return early once it is true.
 fun close(){if(close)return;retainedForCall=false;visible(false);stopSocket();timeline.clear();acks.clear();runCatching{speech?.context(null,false,false)};speech=null;screenOwner=null;m.value=TextRoomState();close=true}
 // Commands run one at a time under the mutex; busy is cleared and state published even when the
 // block throws.
 private fun command(block:suspend()->Unit){
  if(close)return
  scope.launch{mutex.withLock{
   if(close)return@launch
   m.value=m.value.copy(busy=true,notice=null,noticeIsError=true)
   try{safely(block)}finally{m.value=m.value.copy(busy=false);publish()}
 }}}
 fun refreshNow()=command{refresh()}
 // The user and duplicates are removed from the targets, so an empty result fails check; if the
 // refreshed list lacks the new room, first throws and safely reports it.
 fun create(targets:List<String>) = command {
  val requested: List<String> = targets.filter { it != user }.distinct()
  check(requested.isNotEmpty())
  val response: JSONObject = request("POST", "/rooms", JSONObject().put("targets", JSONArray(requested)))
  val created: String = response.getJSONObject("room").getString("id")
  creation = requested to created
  refresh()
  select(m.value.rooms.first { it.id == created })
  creation = null
 }
 fun selectRoom(id:String)=command{
  val selected=m.value.selected
  // Switching rooms while an outgoing message is still queued is silently ignored.
  if(selected!=null&&selected.id!=id&&timeline.messages.any{it.outgoing&&it.state==SendState.QUEUED})return@command
  select(m.value.rooms.first{it.id==id})
 }
 // Switching rooms stops the socket and clears the timeline and acks; resetting heartbeat makes
 // the next refresh send a heartbeat at once.
 internal fun select(room:TextRoom){
  if(m.value.selected?.id!=room.id){
   check(timeline.messages.none{it.outgoing&&it.state==SendState.QUEUED});stopSocket();timeline.clear();acks.clear();heartbeat=Long.MIN_VALUE/2
  }
  m.value=m.value.copy(selected=room,messages=timeline.messages)
  selectedConfirmed=room.open&&room.member(user)?.let{it.participating&&it.connected}==true
  voiceState()
  speechContext()
 }
 fun act(action:String)=command{ roomAction(action) }
 fun invite(target:String)=command{val room=m.value.selected?:return@command;require(room.freePlaces>0&&invitees(target,user).size==1);request("POST","/rooms/${room.id}/invitations",JSONObject().put("user",target));refresh()}
 // Returns false at once when the message cannot be accepted. The queue caps at 8 sends in flight
 // and 100 messages plus pending, so 95 messages with 5 pending are rejected.
 fun send(text:String,presentation:SenderPresentation):Boolean{
  val room=m.value.selected;if(close||!scope.isActive||!visible||room==null||!room.open||room.member(user)?.participating!=true||!text.validText())return false
  if(pendingSends>=8||timeline.messages.size+pendingSends>=100){m.value=m.value.copy(notice="Red poruka je pun. Pričekajte slanje; tekst ostaje u polju.",noticeIsError=true);return false}
  pendingSends++
  val requestedAt=now()
  // Starting lazily lets the completion handler be attached before the job runs, so the count
  // drops whether the job sends, returns early or is cancelled.
  val job=scope.launch(start=CoroutineStart.LAZY){
   mutex.withLock{
   if(close){return@withLock}
   // A message for a room that is no longer selected is dropped without being queued.
   if(m.value.selected?.id!=room.id){return@withLock}
   trace(TextRoomPhase.SEND_LOCK,waitMs=now()-requestedAt)
   m.value=m.value.copy(busy=true,notice=null,noticeIsError=true)
   // The message is queued and archived before the POST, so it stays in the timeline if the
   // request fails; after the receipt it is archived again with its new state.
   try{safely{val queued=timeline.enqueue(text,now(),presentation);archiveMessage(room.id,queued);publish();val body=JSONObject().put("id",queued.id).put("kind","text").put("text",queued.text);queued.presentation.voice.wireValue()?.let{body.put("sender_voice",it)};val response=request("POST","/rooms/${room.id}/messages",body);timeline.receipt(TextRoomWire.receipt(response.getJSONObject("receipt")));timeline.messages.firstOrNull{it.id==queued.id&&it.author==user}?.let{archiveMessage(room.id,it)};if(response.optString("tts_status")=="unavailable")m.value=m.value.copy(notice="Poruka je poslana. Čitanje trenutačno nije dostupno.",noticeIsError=true);publish()}}finally{m.value=m.value.copy(busy=false);publish()}
  }}
  job.invokeOnCompletion{pendingSends--}
  job.start()
  return true
 }
 // Order: detect call changes, check the async session epoch, fetch rooms or the bound room, check
 // consent against membership, then join, heartbeat, reconnect and flush the queue.
 internal suspend fun refresh(){
  mockCallChanged()
  if(asyncTranscripts&&mockConsent!=null){
   if(api.mockSessionEpoch()!=mockConsent?.sessionEpoch)invalidateMock()
  }
  if(!visible)return
  val previous=m.value.selected
  val maintained=if(retainedForCall&&previous!=null)refreshBoundRoom(previous.id)else null
  var room=if(maintained!=null){
   val fresh=TextRoomWire.room(maintained.getJSONObject("room"));check(fresh.id==previous?.id)
   m.value=m.value.copy(rooms=m.value.rooms.filterNot{it.id==fresh.id}+fresh);roomsConfirmed=true;voiceState();fresh
  }else{
   val rooms=request("GET","/rooms").getJSONArray("rooms")
   m.value=m.value.copy(rooms=List(rooms.length()){TextRoomWire.room(rooms.getJSONObject(it))})
   // Without a selected room, refresh stops after updating the room list.
   roomsConfirmed=true;voiceState();val selected=previous?:return
   TextRoomWire.room(request("GET","/rooms/${selected.id}").getJSONObject("room")).also{check(it.id==selected.id)}
  }
  m.value=m.value.copy(selected=room,notice=null,noticeIsError=true)
  if(callTranscriptsAvailable&&mockConsent!=null){
   if(!room.open||room.members.map{it.user}.toSet()!=mockConsent?.call?.users)invalidateMock()
   else if(room.members.any{!it.participating||!it.connected})invalidateMock()
  }
  voiceState()
  speechContext()
  // For a closed room queued messages are marked closed by the timeline and the socket stops; they
  // are not sent again.
  if(!room.open){stopSocket();timeline.closed();acks.clear();publish();m.value=m.value.copy(online=false,notice="Soba je zatvorena. Nedostavljene poruke neće se ponovno slati.",noticeIsError=true);return}
  // Only the normal path joins; a room retained for a call with this user not connected just stops
  // the socket.
  val me=room.member(user);if(me==null||!me.participating){stopSocket();return};if(maintained!=null&&room.member(user)?.connected!=true){stopSocket();return};if(maintained==null&&room.member(user)?.connected!=true){val joined=request("POST","/rooms/${room.id}/join");room=TextRoomWire.room(joined.getJSONObject("room"));m.value=m.value.copy(selected=room)}
  // Heartbeats run at most every 30 seconds; the initial value makes the first refresh always send
  // one.
  if(maintained==null&&now()-heartbeat>=30_000){val beat=request("POST","/rooms/${room.id}/heartbeat");room=TextRoomWire.room(beat.getJSONObject("room"));m.value=m.value.copy(selected=room);heartbeat=now()}
  val current=socket;if(visible&&(current==null||api.socketRenewalRequired(current)))connect(room.id)
  // connect and the requests above suspend, so visibility, close and selection are checked again
  // before the room is marked confirmed.
  if (close||!visible || m.value.selected?.id != room.id) return
  val currentMember = room.member(user)
  selectedConfirmed = room.open && currentMember?.participating == true && currentMember.connected
  connectionState()
  sendPending(room)
  publish()
 }
 // pending tracks the message being sent so a failure status is applied to it. Status 410 marks it
 // LOST or EXPIRED, the listed client errors mark it FAILED, other statuses leave it queued, and
 // the error is always rethrown for safely.
 internal suspend fun sendPending(room:TextRoom){
  var pending:RoomText?=null
  try{
   for (queued: RoomText in timeline.retryable(room, now())) {
    if(!visible)break
    pending=queued
    archiveMessage(room.id,queued)
    val body = JSONObject().put("id", queued.id).put("kind", "text").put("text", queued.text)
        .apply { queued.presentation.voice.wireValue()?.let { put("sender_voice", it) } }
    val response = request("POST", "/rooms/${room.id}/messages", body)
    timeline.receipt(TextRoomWire.receipt(response.getJSONObject("receipt")))
    timeline.messages.firstOrNull { it.id == queued.id && it.author == user }?.let { archiveMessage(room.id, it) }
    if (response.optString("tts_status") == "unavailable") {
     m.value = m.value.copy(
      notice = "Poruka je poslana. Čitanje trenutačno nije dostupno.", noticeIsError = true
     )
    }
    publish()
   }
   publish()
  }catch(e:RoomFailure){
   when(e.status){
    410->timeline.fail(checkNotNull(pending).id,if(e.reason=="content_lost")SendState.LOST else SendState.EXPIRED)
    in setOf(400,403,404,409,413,422)->timeline.fail(checkNotNull(pending).id,SendState.FAILED)
    else->throw e
   }
   publish();throw e
  }
 }
 // Each connect claims a new generation; frames run under the mutex only while that generation is
 // current. A socket that opens after being superseded or hidden is cancelled, and a listen
 // failure stops the socket only if no newer attempt started.
 private suspend fun connect(room:String){
  val old = socket
  val wanted = ++generation
  val listening = try {
   api.listen(
    room,
    { raw -> scope.launch { mutex.withLock { if (wanted == generation && !close) safely { frame(JSONObject(raw)) } } } },
    { _ -> scope.launch { socketClosed(wanted, room) } },
   )
  } catch (error: Exception) {
   if (wanted == generation) stopSocket()
   throw error
  }
  if (wanted == generation && visible) socket = listening else listening.cancel()
  if (old != listening) old?.cancel()
 }
 // A close from a stale socket or after hiding is ignored; otherwise the socket is cleared and
 // refresh reconnects if the same room is still selected.
 private suspend fun socketClosed(observedGeneration:Int,room:String){
  mutex.withLock{
   if(observedGeneration!=generation||!visible||close)return
   socket=null
   socketReady=false
   connectionState()
   safely{if(m.value.selected?.id==room)refresh()}
  }
 }
 // Frame types not listed are ignored; a frame without "type" throws a JSON error, which the
 // socket callback's safely reports.
 internal suspend fun frame(value:JSONObject){
  mockCallChanged()
  when(value.getString("type")){
   "transcript"->{
    // Transcripts need a consent, a visible online room and a session epoch that still matches,
    // and the consent must not have changed while the session was read.
    if(!callTranscriptsAvailable||!visible||!m.value.online)return
    val consent=mockConsent?:return
    val selected=m.value.selected?:return
    val session=try{api.mockSessionEpoch()}catch(e:CancellationException){throw e}catch(_:Exception){invalidateMock();return}
    if(session==null||session!=consent.sessionEpoch){invalidateMock();return}
    if(mockConsent!=consent)return
    val transcript=mockTranscript(value,consent,user,selected,mockCall(),session,generation,now(),!asyncTranscripts)?:return
    // Accepted transcripts are acked; a rejected one in async mode clears the STT binding and is
    // left unacked.
    if(timeline.transcript(transcript.id,transcript.author,transcript.text,transcript.sequence,now(),transcript.ids)){
     mockStatus.value="Transkript primljen za potvrđenu vezu."
     publish()
     acks+=transcript.author to transcript.id
     ack(transcript.author,transcript.id)
    }else if(asyncTranscripts){SttBindingStore.clear(user);mockStatus.value="Transkript nije prihvaćen (granica memorije ili konflikt). STT slanje je zaustavljeno; poruka nije ACK-ana."}
   }
   "acknowledged"->if(value.getBoolean("acknowledged"))acks-=value.getString("author") to value.getString("id")
   "receipts"->{value.getJSONArray("items").let{items->for(index in 0 until items.length())timeline.receipt(TextRoomWire.receipt(items.getJSONObject(index)))};publish()}
   "unavailable"->{if(value.optString("kind","text")=="transcript")return;timeline.unavailable(value.getString("id"),value.getString("author"),value.getString("reason"),value.getLong("sequence"),now());publish()}
   "ready"->{
    if (callTranscriptsAvailable && value.optString("room") != m.value.selected?.id) {
     stopSocket(); return
    }
    socketReady = true
    connectionState()
    acks.forEach { ack(it.first, it.second) }
    // With a speech observer attached, a fresh snapshot passes the server time to it; a failed
    // snapshot leaves state as it is.
    if (speech != null) {
     val current = m.value.selected ?: return
     try {
      val fresh = request("GET", "/rooms/${current.id}").getJSONObject("room")
      val room = TextRoomWire.room(fresh)
      if (room.id == current.id) {
       m.value = m.value.copy(selected = room)
       speechContext()
       speech?.synchronized_(fresh.optLong("server_time"))
      }
     } catch (e: CancellationException) {
      throw e
     } catch (_: Exception) {
      // A failed snapshot leaves the current state as it is.
     }
    }
   }
   "message"-> {
    // canSpeak is read before receive so a message seen earlier is not read aloud again.
    val kind = value.optString("kind", "text"); if (kind != "text") return
    val voice = senderVoiceFromWire(value.optString("sender_voice"))
    val canSpeak=!timeline.hasSeen(value.getString("author"),value.getString("id"))
    val accepted=timeline.receive(value.getString("id"),value.getString("author"),value.getString("text"),value.getLong("sequence"),now(),voice)
    // A rejected message is not acked.
    if(!accepted){
     m.value=m.value.copy(notice="Dosegnuta je granica od 100 poruka u memoriji. Nova poruka nije potvrđena.",noticeIsError=true)
     return
    }
    val currentRoom=m.value.selected?.id ?: return
    timeline.messages.firstOrNull{it.author==value.getString("author")&&it.id==value.getString("id")}?.let{
     archiveMessage(currentRoom,it)
    }
    publish()
     // The ack is sent only after the message is stored, archived and published.
     val id=value.getString("id"); val author=value.getString("author"); acks+=author to id
    ack(author,id)
    if(canSpeak)runCatching{m.value.selected?.id?.let{roomId->speech?.receivedVoice(roomId,author,id,value.getString("text"),value.optString("kind",""),value.optLong("expires_at"),voice)}}
   }
  }
 }
 // Without a socket the ack is skipped, but it remains in acks and is sent on the next ready
 // frame.
 private fun ack(author:String,id:String){socket?.send(JSONObject().put("type","ack").put("author",author).put("id",id).toString())}
}
