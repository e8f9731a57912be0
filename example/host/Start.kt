/*
 * The example's entry point: starts the host (the mod, an integrated server with one operator and
 * that operator's client) and runs each line of standard input as the operator's command. On a
 * terminal the world also ticks at 20 ticks a second between lines; piped input advances time only
 * with "tick <n>", so a session replays the same way each time. Started with the argument "tacz",
 * the gun mod is present: the program runs again inside the mixin loader, which applies the mod's
 * mixins to the gun mod's classes.
 */
@file:JvmName("Start")
package host

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

fun main(args: Array<String>) {
    if ("tacz" in args && !Host.taczPresent) {
        Class.forName("host.Start", true, MixinHost.loader).getMethod("main", Array<String>::class.java).invoke(null, args)
        return
    }
    val lines = LinkedBlockingQueue<String>()
    val end = "\u0000end"
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach(lines::put)
        lines.put(end)
    }
    val realTime = System.console() != null
    Host().use { host ->
        println(Host.HELP)
        while (true) {
            val line = if (realTime) lines.poll(50, TimeUnit.MILLISECONDS) else lines.take()
            when (line) {
                null -> host.tick()
                end, "quit" -> break
                else -> host.run(line)
            }
        }
    }
}
