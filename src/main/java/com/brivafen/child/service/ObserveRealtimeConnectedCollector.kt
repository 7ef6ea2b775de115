/*
 * Copies each socket connection value into shared state, so the most recent emission wins.
 */
package com.brivafen.child.service

import kotlinx.coroutines.flow.FlowCollector

internal object ObserveRealtimeConnectedCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        GuardianState.socketConnected = value
    }
}
