// Stand-in for io.livekit.android.util's flow delegates (LiveKit Android SDK): a property declared
// `by flowDelegate(initial)` keeps its value in a StateFlow, which `owner::property.flow` returns.
package io.livekit.android.util

import kotlin.jvm.internal.CallableReference
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** An object whose flow-observable properties are found by name. */
abstract class FlowObservable {
    internal val flows = java.util.concurrent.ConcurrentHashMap<String, MutableStateFlow<*>>()

    protected fun <T> flowDelegate(initial: T) =
        PropertyDelegateProvider<FlowObservable, ReadWriteProperty<FlowObservable, T>> { _, property ->
            val state = MutableStateFlow(initial)
            flows[property.name] = state
            object : ReadWriteProperty<FlowObservable, T> {
                override fun getValue(thisRef: FlowObservable, property: KProperty<*>): T = state.value
                override fun setValue(thisRef: FlowObservable, property: KProperty<*>, value: T) {
                    state.value = value
                }
            }
        }
}

/** The StateFlow behind a bound reference to a property declared with flowDelegate. */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() {
        val owner = (this as CallableReference).boundReceiver as FlowObservable
        return checkNotNull(owner.flows[name]) { "$name is not flow observable" } as StateFlow<T>
    }
