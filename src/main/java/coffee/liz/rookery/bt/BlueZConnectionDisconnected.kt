package coffee.liz.rookery.bt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits a single Unit once gone completes, then ends.
 */
internal fun BlueZTransport.BlueZConnection.disconnected(): Flow<Unit> = flow {
    gone.await()
    emit(Unit)
}
