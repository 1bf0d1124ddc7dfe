/*
 * Command-line entry that runs the app on a desktop host. It parses --key value pairs, starts
 * StubServer over a data directory and passes options as system properties. It then runs
 * HostSession through JUnitCore, prints any failure traces, stops the server and exits 0 on
 * success or 1 on failure.
 */
package com.privazo.app

import com.privazo.stubs.StubServer
import org.junit.runner.JUnitCore
import java.io.File
import kotlin.system.exitProcess

/**
 * The host's start (Robolectric stands in for the phone): starts the stand-in server, then runs
 * HostSession, which launches MainActivity and takes commands from standard input.
 * Options: --node URL (default: the stand-in server), --hardware, --brand, --model, --data DIR.
 * Options reach the sandboxed session as system properties (it runs in its own class loader).
 */
object HostRunner {
    @JvmStatic fun main(args: Array<String>) {
        // Arguments are paired two at a time, and a flag without a value gets "". A flag missing
        // its value mid-line shifts the pairing: "--hardware --brand B" gives keys "hardware" and
        // "B", and "B" is rejected as unknown.
        val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
        (opts.keys - setOf("node", "hardware", "brand", "model", "data")).takeIf { it.isNotEmpty() }?.let {
            System.err.println("unknown options: $it (known: --node URL --hardware H --brand B --model M --data DIR)")
            exitProcess(2)
        }
        // The server starts first because its URL is the default for host.node.
        val server = StubServer(File(opts["data"] ?: "stubs/data")).start()
        System.err.println("[host] stand-in server ${server.url} serving ${server.root.absolutePath}")
        // The properties must be set before JUnitCore runs, since HostSession reads them at the
        // start of drive().
        System.setProperty("host.node", opts["node"] ?: server.url)
        listOf("hardware", "brand", "model").forEach { k -> opts[k]?.let { System.setProperty("host.$k", it) } }
        val result = JUnitCore().run(HostSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        server.stop()
        // The stub server is stopped before exit on both outcomes.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
