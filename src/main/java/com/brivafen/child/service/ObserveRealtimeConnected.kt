package com.brivafen.child.service

import com.brivafen.common.di.ServiceLocator

/** 实时连接状态同步到 GuardianState */
internal suspend fun observeRealtimeConnected(): Nothing = ServiceLocator.socketManager.connected.collect { ObserveRealtimeConnectedCollector.emit(it) }
