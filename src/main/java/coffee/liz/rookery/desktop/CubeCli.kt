/*
 * Runs the cube subcommands: scanning gathers BLE advertisements for a fixed time, printing each
 * new address once and then a summary, while monitoring connects through GanCubeConnector and
 * prints each event from the cube until it disconnects. Monitoring lives in one runBlocking scope,
 * where a collector coroutine subscribes to events before the first requests are sent. A daemon
 * thread turns stdin lines into coroutines launched in that scope, and a shutdown hook disconnects
 * the cube.
 */
package coffee.liz.rookery.desktop

import coffee.liz.rookery.bt.BleAdvertisement
import coffee.liz.rookery.bt.GanCubeConnector
import coffee.liz.rookery.bt.GanDefinitions
import coffee.liz.rookery.bt.GanSmartCube
import coffee.liz.rookery.bt.JvmAes128
import coffee.liz.rookery.bt.KableTransport
import coffee.liz.rookery.bt.SmartCubeEvent
import coffee.liz.rookery.puzzle.Cube3x3
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlin.system.exitProcess

/**
 * The `--cube` CLI: a way to find a cube and stream its moves from a shell.
 *
 *   --cube scan [seconds] [--all]   list GAN cubes around us (or all BLE devices with --all)
 *   --cube monitor <MAC>            connect to a cube and stream its moves + state
 */
fun cubeCli(args: List<String>) {
    val usage = "usage: --cube scan [seconds] [--all] | --cube monitor <MAC>"
    // A missing or non-numeric second argument falls back to 10 seconds, so "scan --all" scans all
    // devices for 10 s. A monitor call without a MAC prints usage and exits with code 2, because
    // exitProcess never returns.
    when (args.firstOrNull()) {
        "scan" -> scan(seconds = args.getOrNull(1)?.toLongOrNull() ?: 10, all = "--all" in args)
        "monitor" -> monitor(args.getOrNull(1) ?: return usage.also { System.err.println(it) }.let { exitProcess(2) })
        else -> { System.err.println(usage); exitProcess(2) }
    }
    // Also reached when monitor gives up without finding the cube, so that case still exits with
    // 0.
    exitProcess(0)
}

private fun scan(seconds: Long, all: Boolean) {
    val transport = bleTransport()
    println("Scanning for ${if (all) "BLE devices" else "GAN cubes"} for $seconds s...")
    // Insertion order keeps the summary in first-seen order, while later advertisements overwrite
    // the value so the summary shows each device's latest name and RSSI.
    val seen = LinkedHashMap<String, BleAdvertisement>()
    runBlocking {
        // The scan flow never ends by itself, so the timeout is the normal way out; the null it
        // returns is ignored.
        withTimeoutOrNull(seconds * 1000) {
            transport.scan().collect { adv ->
                val keep = all || GanCubeConnector.isGanCube(adv)
                if (keep) {
                    // putIfAbsent returns null only for an address's first advertisement, so
                    // "found" prints once per device.
                    if (seen.putIfAbsent(adv.address, adv) == null) {
                        println("  found ${adv.name ?: "?"}  ${adv.address}  rssi ${adv.rssi ?: "?"}")
                    } else {
                        seen[adv.address] = adv
                    }
                }
            }
        }
    }
    if (seen.isEmpty()) println(if (all) "No BLE devices found." else "No GAN cubes found (turn the cube a little to wake it).")
    else {
        println("${seen.size} ${if (all) "device" else "cube"}(s):")
        seen.values.forEach { println("  ${it.name ?: "?"}\t${it.address}\trssi ${it.rssi ?: "?"}") }
    }
}

private fun monitor(mac: String) {
    val transport = bleTransport()
    runBlocking {
        println("Connecting to $mac...")
        // On the Kable stack, first listen for the cube (turn it so it wakes and advertises) and connect to the
        // address it is advertising from. Other transports connect to the given MAC directly.
        val address = if (transport is KableTransport) {
            println("Listening for it (turn the cube to wake it)...")
            // Waits at most 20 s, and first cancels the scan at the first match. A match is either
            // the MAC decoded from manufacturer data or the advertised address, compared
            // case-insensitively.
            val hit = withTimeoutOrNull(20_000) {
                transport.scan().first { adv ->
                    GanDefinitions.macFromManufacturerData(adv.manufacturerData).equals(mac, true) ||
                        adv.address.equals(mac, true)
                }
            }
            // Leaves monitor without connecting.
            hit?.address ?: run { println("Didn't hear a cube with that MAC."); return@runBlocking }
        } else mac
        val connector = GanCubeConnector(transport, JvmAes128)
        // The connection goes to the resolved address, while the typed MAC is passed separately as
        // mac.
        val cube = connector.connect(this, address = address, mac = mac)
        println("Connected: ${cube.name ?: "?"} (${(cube as? GanSmartCube)?.generation ?: "?"})")

        val done = CompletableDeferred<Unit>()
        // On Ctrl-C the hook gives disconnect up to 2 s before the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { runBlocking { withTimeoutOrNull(2000) { cube.disconnect() } } })

        // Move times print as offsets from the first move's host time, so moves at 1000 and 1450
        // ms print +0 and +450.
        var firstMoveHost: Long? = null
        // Identical facelet states are printed only once, and the f command clears this to force a
        // reprint.
        var lastFacelets: String? = null
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // subscribed before the request calls below.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) {
            cube.events.collect { e ->
                when (e) {
                    is SmartCubeEvent.Move -> {
                        val t0 = firstMoveHost ?: e.hostTimestampMs.also { firstMoveHost = it }
                        if (e.afterGap) println("  … moves missing here (the cube never re-sent them); resyncing from facelets")
                        println(
                            "move %-3s host +%6d ms  cube %s%s".format(
                                e.move, e.hostTimestampMs - t0, e.cubeTimestampMs?.let { "$it ms" } ?: "-",
                                if (e.recovered) "  (recovered)" else "",
                            ),
                        )
                    }
                    is SmartCubeEvent.Facelets -> if (e.facelets != lastFacelets) {
                        lastFacelets = e.facelets
                        println("facelets ${e.facelets}${if (e.facelets == Cube3x3.SOLVED) "  (solved)" else ""}")
                    }
                    is SmartCubeEvent.Battery -> println("battery ${e.percent}%")
                    is SmartCubeEvent.Hardware -> println(
                        "hardware ${e.name} hw ${e.hardwareVersion} sw ${e.softwareVersion}" +
                            (e.productDate?.let { " made $it" } ?: "") + (if (e.gyroSupported) " gyro" else ""),
                    )
                    is SmartCubeEvent.Gyro -> Unit
                    // Completing done releases the await at the end of monitor.
                    SmartCubeEvent.Disconnected -> { println("disconnected"); done.complete(Unit) }
                }
            }
        }

        // Kick a few inits, then keep streaming until disconnect or Ctrl-C. stdin is read for commands:
        //   r<Enter> — tell the cube that, as far as you're concerned, it's solved (resync a desynced cube)
        //   f<Enter> — re-read and print the cube's state
        cube.requestHardware(); delay(300); cube.requestBattery(); delay(300); cube.requestFacelets()
        println("Streaming moves. Type r+Enter when the cube is physically solved to resync it, f+Enter to re-read state, Ctrl-C to quit.")
        // A plain thread is used because readlnOrNull blocks. End of input ends the loop, unknown
        // commands are ignored, and daemon status keeps it from holding the JVM open.
        Thread {
            while (true) {
                val cmd = readlnOrNull()?.trim() ?: break
                when (cmd) {
                    "r" -> launch { cube.resetToSolved(); delay(200); cube.requestFacelets(); println("told the cube it's solved") }
                    "f" -> launch { lastFacelets = null; cube.requestFacelets() }
                }
            }
        }.apply { isDaemon = true }.start()

        done.await()
        // runBlocking waits for its children, so the never-ending collector must be cancelled for
        // monitor to return.
        collector.cancel()
    }
}
