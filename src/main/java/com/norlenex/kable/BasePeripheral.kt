package com.norlenex.kable

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

public abstract class BasePeripheral(
    identifier: Identifier,
) : Peripheral {

    /**
     * The coroutine name carries the identifier, so each peripheral's coroutines can be told
     * apart.
     */
    override val scope: CoroutineScope = CoroutineScope(
        SilentSupervisor() + CoroutineName("Kable/Peripheral/$identifier"),
    )
}
