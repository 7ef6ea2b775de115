package com.brivafen.common.data.repository

import com.brivafen.common.data.local.AppDatabase
import com.brivafen.common.data.remote.ApiService

/** The day's tracked usage: stored in Room and reported to the server. */
class UsageRepository(
    private val api: ApiService,
    private val db: AppDatabase,
)
