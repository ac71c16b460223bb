package host

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.cynovex.hxtalk.MainActivity
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.provider.FirebaseInitProvider
import stub.device.AddressBook
import stub.device.AndroidKeyStore
import stub.server.StubServer

/**
 * The host's part: the device around the app (server, key store, address book, permissions) and a
 * user's fingers on the screen. Used by the start command and by the tests.
 */
class Phone(private val compose: ComposeTestRule) : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    internal var scenario: ActivityScenario<MainActivity>? = null
    val activity: MainActivity get() { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            StubServer.start()
            AndroidKeyStore.install()
            AddressBook.install()
            online(true)
            // The window manager sizes a window as it asks (a dialog wraps its content), as a phone's does.
            System.setProperty("robolectric.windowManager.useRequestedSize", "true")
            // A phone: it has an earpiece besides the speaker (the audio routes a call offers).
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
            // The system creates the manifest's providers when the app starts; Robolectric doesn't.
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.cynovex.hxtalk.firebaseinitprovider")
            // A new process starts a new WorkManager for its app; the previous test's (its app, its work) goes.
            listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
                .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cynovex.hxtalk.androidx-startup")
            // Each run is a new process: the ViewModel factory's singleton would hand the previous
            // test's Application to this test's AndroidViewModels.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            try { base.evaluate() } finally {
                scenario?.close(); services.values.forEach { it.destroy() }; services.clear()
                WorkManager.getInstance(app).cancelAllWork()
            }
        }
    }

    /** Starts the app as the launcher would (a relaunch closes the running one first). */
    fun launch(): Phone {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        return this
    }

    /**
     * The phone's network (on at start): the system tells WorkManager's constraints of it, and while
     * it is off, every connection of this JVM fails as with no route (the server can't be reached).
     */
    fun online(on: Boolean) {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        network.setNetworkCallbacksEnabled(true)
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        network.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { capabilities ->
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                if (on) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach(shadowOf(capabilities)::addCapability)
            })
        System.setProperty("hx.offline", (!on).toString())
        if (ProxySelector.getDefault()?.javaClass?.name != Link::class.java.name) ProxySelector.setDefault(Link(ProxySelector.getDefault()))
    }

    /** Connections go their usual way while the phone is online, else to a closed port. */
    private class Link(private val base: ProxySelector?) : ProxySelector() {
        override fun select(uri: URI): List<Proxy> = if (System.getProperty("hx.offline") == "true") {
            listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress(InetAddress.getLoopbackAddress(), 1)))
        } else base?.select(uri) ?: listOf(Proxy.NO_PROXY)
        override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions.map(::permission).toTypedArray())
    fun deny(vararg permissions: String) = shadowOf(app).denyPermissions(*permissions.map(::permission).toTypedArray())
    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    /**
     * Whether an activity of the app is in front: Compose's test roots are those of resumed
     * activities, and with none its waits would only time out (the app in the background).
     */
    private fun shown() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).isNotEmpty()

    /** The nodes on screen that match (none while the app is in the background). */
    private fun nodes(matcher: SemanticsMatcher): List<SemanticsNode> =
        if (!shown()) emptyList() else compose.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false)

    private fun roots(): List<SemanticsNode> = nodes(isRoot())

    /** What the screen shows: texts, [buttons], {fields: values}, one per line. */
    fun screen(): String = buildString {
        fun visit(node: SemanticsNode) {
            val c = node.config
            val text = (c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "").trim()
            val description = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ").orEmpty()
            val state = listOfNotNull(
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "on" else "off" },
                c.getOrNull(SemanticsProperties.Selected)?.let { if (it) "selected" else null },
                if (SemanticsProperties.Disabled in c) "disabled" else null,
            ).joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
            when {
                SemanticsActions.SetText in c ->
                    appendLine("{$text: ${c.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()}}$state")
                SemanticsActions.OnClick in c && (text.isNotEmpty() || description.isNotEmpty()) ->
                    appendLine("[${text.ifEmpty { description }}]$state")
                text.isNotEmpty() -> appendLine(text + state)
            }
            node.children.forEach(::visit)
        }
        roots().forEach(::visit)
    }

    fun show() = println(screen())

    fun tap(label: String, index: Int = 0) {
        val candidates = listOf(
            hasText(label) and hasClickAction(),
            hasContentDescription(label) and hasClickAction(),
            hasText(label, substring = true) and hasClickAction(),
        )
        val matcher = candidates.firstOrNull { found(it) > index } ?: error("nothing to tap: \"$label\"")
        val node = compose.onAllNodes(matcher)[index]
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    fun type(label: String, value: String) {
        val matcher = hasSetTextAction() and hasText(label, substring = true)
        if (found(matcher) == 0) error("no field \"$label\"")
        val node = compose.onAllNodes(matcher)[0]
        runCatching { node.performScrollTo() }
        node.performTextReplacement(value)
        settle()
    }

    fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    fun has(text: String): Boolean = found(hasText(text, substring = true)) > 0

    private fun found(matcher: SemanticsMatcher) = nodes(matcher).size

    /** Lets time pass, on the phone's clock and for its network alike. */
    fun wait(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) { tick() }
    }

    private fun tick() {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Compose's effects (LaunchedEffect delays) run on the test's own clock.
        compose.mainClock.advanceTimeBy(100)
        runServices()
        if (shown()) compose.waitForIdle()
    }

    /** The app's running services, by class (the system keeps one instance each). */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /**
     * Robolectric records startService/startForegroundService without running the service; the
     * system would: a stopped service is destroyed, and each start reaches onStartCommand of the
     * running instance (created first if needed).
     */
    fun runServices() {
        services.entries.removeIf { (_, controller) ->
            val shadow = shadowOf(controller.get())
            (shadow.isStoppedBySelf || shadow.stopSelfId == startId).also { if (it) controller.destroy() }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Waits until the screen stops changing (answers from the network included), at most 5 s. */
    fun settle() {
        if (shown()) compose.waitForIdle()
        var last = ""
        var stable = 0
        for (i in 0 until 50) {
            tick()
            val now = screen()
            if (now == last) { if (++stable >= 5) return } else { stable = 0; last = now }
        }
    }

    /** Waits until the screen shows this text (at most the given seconds). */
    fun await(text: String, seconds: Int = 10): Phone {
        repeat(seconds * 10) { if (has(text)) return this; tick() }
        error("\"$text\" did not show; screen:\n${screen()}")
    }
}

/** Signs [number]'s account in from the welcome screen, past the onboarding's contacts step. */
fun Phone.signInAccount(number: String) {
    launch()
    tap("Prijava HX Talk računom")
    type("Broj telefona", number.removePrefix("+385"))
    tap("Pošalji kod")
    await("Unesite SMS kod")
    type("Kod", Peer.code("sms", number))
    tap("Potvrdi kod")
    await("Vaši kontakti")
    tap("Ne sada")
    await("Postavke")
}
