/*
 * Holds one shared instance of each app-wide dependency, built once by init and exposed through
 * properties with private setters. init creates the token store first because the API client,
 * socket manager, repositories and updater take it, and it creates the API client before the
 * repositories that wrap it. rebuildNetwork replaces the API client, socket and every repository
 * while keeping the token store, database and context, so init must have run first.
 */
package com.brivafen.common.di

import android.content.Context
import com.brivafen.common.data.local.AppDatabase
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.ApiClient
import com.brivafen.common.data.remote.ApiService
import com.brivafen.common.data.remote.SocketManager
import com.brivafen.common.data.repository.AuthRepository
import com.brivafen.common.data.repository.ChildRepository
import com.brivafen.common.data.repository.ParentRepository
import com.brivafen.common.data.repository.UsageRepository
import com.brivafen.common.update.AppUpdater

/** Минимальный DI: создаёт и хранит общие зависимости приложения. */
object ServiceLocator {
    /**
     * Volatile so the unlocked check sees another thread's write; the locked re-check stops two
     * racing callers from both building everything.
     */
    @Volatile
    private var initialized = false

    lateinit var tokenStore: TokenStore
        private set
    lateinit var api: ApiService
        private set
    lateinit var socketManager: SocketManager
        private set
    lateinit var database: AppDatabase
        private set

    lateinit var authRepository: AuthRepository
        private set
    lateinit var parentRepository: ParentRepository
        private set
    lateinit var childRepository: ChildRepository
        private set
    lateinit var usageRepository: UsageRepository
        private set
    lateinit var appUpdater: AppUpdater
        private set

    private lateinit var appContext: Context

    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Keeps the application context rather than the caller's, so this singleton does not
            // hold onto a passed Activity.
            appContext = context.applicationContext
            tokenStore = TokenStore(appContext)
            api = ApiClient.create(tokenStore)
            socketManager = SocketManager(tokenStore)
            database = AppDatabase.get(appContext)
            authRepository = AuthRepository(api, tokenStore)
            parentRepository = ParentRepository(api)
            childRepository = ChildRepository(api, database, tokenStore)
            usageRepository = UsageRepository(api, database)
            appUpdater = AppUpdater(appContext, api, tokenStore)
            // Set last, inside the lock, so a caller passing the unlocked check never finds an
            // unassigned property.
            initialized = true
        }
    }

    /** Перестроить клиентов API и зависящие от них репозитории. */
    fun rebuildNetwork() {
        api = ApiClient.create(tokenStore)
        // Отключаем старый SocketManager и заменяем его новым экземпляром.
        socketManager.disconnect()
        socketManager = SocketManager(tokenStore)
        authRepository = AuthRepository(api, tokenStore)
        parentRepository = ParentRepository(api)
        childRepository = ChildRepository(api, database, tokenStore)
        usageRepository = UsageRepository(api, database)
        appUpdater = AppUpdater(appContext, api, tokenStore)
    }
}
