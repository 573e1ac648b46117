package org.taltaza.styncynotes.ui.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

private const val STALE_POLL_MS = 1000L
private const val PENDING_DATA_STRING = ""

internal fun <T> sinkBuilder(scope: CoroutineScope, initVal: T): (Flow<T>) -> StateFlow<T> {
    return { flow ->
        flow.stateIn(scope, SharingStarted.WhileSubscribed(5000), initVal)
    }
}
