package host

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.device.AddressBook

/**
 * The start command (not a test): starts the stub server, launches MainActivity under Robolectric
 * and drives it from a script of typed commands (-Dhx.script=FILE), printing the screen after each.
 * Commands: show | tap "text" [n] | type "field" "value" | back | wait SECONDS | relaunch
 * and the host's: grant PERMISSION... | deny PERMISSION... | sms +385... (reads the code sent to that
 * number; $SMS in later lines stands for it) | contact "Name" "number" (adds it to the address book).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    @get:Rule(order = 0) val phone = Phone(compose)
    private var sms = ""

    @Test
    fun run() {
        val script = System.getProperty("hx.script")?.let(::File) ?: error("-Dhx.script=FILE")
        phone.launch()
        println("> start"); phone.show()
        for (line in script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { (it.groupValues[1].ifEmpty { it.groupValues[2] }).replace("\$SMS", sms).let(::staged) }.toList()
            val args = words.drop(1)
            try {
                when (words[0]) {
                    "show" -> {}
                    "tap" -> phone.tap(args[0], args.getOrNull(1)?.toInt() ?: 0)
                    "type" -> phone.type(args[0], args[1])
                    "back" -> phone.back()
                    "wait" -> phone.wait(args[0].toDouble())
                    "relaunch" -> phone.launch()
                    "grant" -> { phone.grant(*args.toTypedArray()); phone.answerPermissions() }
                    "deny" -> { phone.deny(*args.toTypedArray()); phone.answerPermissions() }
                    "contact" -> { AddressBook.add(args[0], args[1]); phone.settle() }
                    "opened" -> phone.opened().forEach { println("opened: ${it.toUri(0)}") }
                    "sms" -> { sms = Peer.code("sms", args[0]); println("SMS to ${args[0]}: $sms") }
                    "restart" -> { com.cynovex.hxtalk.account.AccountProcess.end(); phone.launch() }
                    "peer" -> { peerCommand(args); phone.settle() }
                    "dm" -> { messageCommand(args); phone.settle() }
                    "text", "speak", "heard" -> { speechCommand(words[0], args); phone.settle() }
                    "offline", "online" -> { phone.online(words[0] == "online"); phone.settle() }
                    "elapse" -> { elapse(args[0].toLong()); phone.settle() }
                    "staging" -> { stagingCommand(phone, args); phone.settle() }
                    "push", "notifications", "notification", "slide", "system", "inbox", "background", "lock", "unlock" -> phone.incomingCommand(words, compose)
                    else -> println("unknown command: ${words[0]}")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.first()}")
            }
            phone.show()
        }
    }
}
