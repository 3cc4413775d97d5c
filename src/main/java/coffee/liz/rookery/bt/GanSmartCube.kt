/*
 * Bridges a BLE connection to a GAN cube and its protocol driver. Notifications of at least 16
 * bytes are decrypted and passed to the driver. A 150 ms loop also calls the driver's tick. Both
 * paths hold the same lock and republish the returned events on one shared flow. Outgoing commands
 * are encrypted and written one at a time. A disconnect from either side emits Disconnected once
 * and cancels all three coroutines.
 */
package coffee.liz.rookery.bt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A connected GAN cube. Decrypts notifications, feeds them to the protocol driver and publishes its events. */
class GanSmartCube internal constructor(
    parent: CoroutineScope,
    private val conn: BleConnection,
    internal val generation: GanGeneration,
    private val encrypter: GanEncrypter,
    private val driver: GanProtocolDriver,
    notifications: Flow<ByteArray>,
) : SmartCube, GanRawConnection {

    /**
     * The child SupervisorJob lets finish cancel only this cube's coroutines, while cancelling the
     * parent still stops them.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    /**
     * DROP_OLDEST with a 1024 buffer means emits never suspend, so finish's tryEmit succeeds; slow
     * collectors lose the oldest events.
     */
    private val _events = MutableSharedFlow<SmartCubeEvent>(extraBufferCapacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<SmartCubeEvent> = _events.asSharedFlow()

    // Every write to the cube goes through this one lock.
    private val writeLock = Mutex()
    // Serializes access to the protocol driver between notifications and the periodic tick.
    private val driverLock = Mutex()
    private var closed = false

    override val name: String? get() = conn.name
    override val address: String get() = conn.address

    init {
        // UNDISPATCHED starts collecting on the constructing thread before init returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            notifications.collect { raw ->
                if (raw.size < 16) return@collect
                val plain = encrypter.decrypt(raw)
                // The lock covers only the driver call; events are emitted after it is released.
                for (ev in driverLock.withLock { driver.handleStateEvent(this@GanSmartCube, plain) }) _events.emit(ev)
            }
        }
        scope.launch {
            while (true) {
                delay(150)
                for (ev in driverLock.withLock { driver.tick(this@GanSmartCube) }) _events.emit(ev)
            }
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Suspends until the disconnected flow yields its first value.
            conn.disconnected.first()
            finish()
        }
    }

    /**
     * Both disconnect paths call this; the closed flag makes later calls do nothing.
     */
    private fun finish() {
        if (closed) return
        closed = true
        _events.tryEmit(SmartCubeEvent.Disconnected)
        scope.cancel()
    }

    override suspend fun sendCommandMessage(message: ByteArray) {
        writeLock.withLock { conn.write(generation.service, generation.command, encrypter.encrypt(message)) }
    }

    private suspend fun send(command: GanCommand) {
        // A null message from the driver skips the command without writing.
        val msg = driver.createCommandMessage(command) ?: return
        sendCommandMessage(msg)
    }

    override suspend fun requestFacelets() = send(GanCommand.REQUEST_FACELETS)
    override suspend fun requestBattery() = send(GanCommand.REQUEST_BATTERY)
    override suspend fun requestHardware() = send(GanCommand.REQUEST_HARDWARE)
    override suspend fun resetToSolved() = send(GanCommand.REQUEST_RESET)

    /**
     * NonCancellable and runCatching let finish run even if the caller is cancelled or the
     * connection's disconnect throws.
     */
    override suspend fun disconnect() = withContext(NonCancellable) {
        runCatching { conn.disconnect() }
        finish()
    }
}
