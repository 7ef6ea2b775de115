package com.brivafen.common.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 本地缓存的家长策略 JSON。 */
@Entity(tableName = "policy_cache")
data class PolicyCache(
    @PrimaryKey val childUid: String,
    val json: String,
    val updatedAt: Long = System.currentTimeMillis()
)
