package com.valvano.phone

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce

/**
 * Runs only the last of a burst of operations: each triggerOperation replaces the one waiting,
 * and operationFlow hands it on once no new one has come for delayMillis.
 */
@OptIn(FlowPreview::class)
class LastOperationHandler(delayMillis: Long = 300) {
    private val operations = MutableSharedFlow<() -> Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val operationFlow: Flow<() -> Unit> = operations.debounce(delayMillis)

    fun triggerOperation(operation: () -> Unit) {
        operations.tryEmit(operation)
    }
}
