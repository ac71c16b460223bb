/*
 * Decides which audio route a call should use. choose applies a user pick or the default pick.
 * observe is given each new route list with the current selection and returns a route id to
 * request, or null when nothing should change. Both methods share the preferred route, the speaker
 * override and the last requested id.
 */
package com.cynovex.hxtalk.call

class CallAudioRouteController {
    private var topology: Set<String>? = null
    private var externalIds: Set<String> = emptySet()
    private var preferred: String? = null
    private var speakerOverride = false
    private var lastAutomaticRequest: String? = null
    val automatic: Boolean get() = !speakerOverride
    fun resume() { lastAutomaticRequest = null }
    private fun external(route: AudioRoute) = route.kind == AudioDeviceKind.BLUETOOTH || route.kind == AudioDeviceKind.WIRED
    /**
     * Lower is better: Bluetooth beats wired, then earpiece, then other, with speaker last.
     */
    private fun priority(route: AudioRoute) = when (route.kind) { AudioDeviceKind.BLUETOOTH -> 0; AudioDeviceKind.WIRED -> 1; AudioDeviceKind.EARPIECE -> 2; AudioDeviceKind.OTHER -> 3; AudioDeviceKind.SPEAKER -> 4 }
    private fun defaultRoute(routes: List<AudioRoute>): AudioRoute? = routes.firstOrNull { it.id == preferred && it.kind != AudioDeviceKind.SPEAKER } ?: routes.minByOrNull(::priority)
    fun choose(id: String?, routes: List<AudioRoute>): String? {
        val target = (if (id != null) routes.firstOrNull { it.id == id } else defaultRoute(routes)) ?: return null
        // Only an explicit speaker id sets the override; a default pick that lands on the speaker
        // leaves it off and clears preferred.
        speakerOverride = id != null && target.kind == AudioDeviceKind.SPEAKER
        if (!speakerOverride) preferred = target.takeIf { it.kind != AudioDeviceKind.SPEAKER }?.id
        lastAutomaticRequest = target.id.takeIf { !speakerOverride }
        return target.id
    }
    fun observe(routes: List<AudioRoute>, selectedId: String?): String? {
        val ids = routes.map { it.id }.toSet()
        val nextExternal = routes.filter(::external).map { it.id }.toSet()
        val added = nextExternal - externalIds
        // A changed set of route ids lets the same target be requested again.
        if (ids != topology) lastAutomaticRequest = null
        // A newly connected external device becomes the preferred route and cancels a manual speaker choice.
        if (added.isNotEmpty()) {
            preferred = routes.filter { it.id in added }.minByOrNull(::priority)?.id
            speakerOverride = false
        }
        if (preferred !in ids) preferred = null
        topology = ids; externalIds = nextExternal
        if (speakerOverride) {
            val speakerId = routes.firstOrNull { it.kind == AudioDeviceKind.SPEAKER }?.id ?: return null
            if (selectedId == speakerId) { lastAutomaticRequest = speakerId; return null }
            if (lastAutomaticRequest == speakerId) return null
            lastAutomaticRequest = speakerId
            return speakerId
        }
        val target = defaultRoute(routes)?.id ?: return null
        if (selectedId == target) { lastAutomaticRequest = target; return null }
        // Suppresses a repeat while an earlier request is still pending: after B is requested with
        // E still selected, an identical observe returns null.
        if (lastAutomaticRequest == target) return null
        lastAutomaticRequest = target
        return target
    }
}
