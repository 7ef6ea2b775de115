/*
 * Reads, replaces and wipes cached policy JSON rows, one row per child uid.
 */
package com.brivafen.common.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PolicyDao {
    @Query("SELECT * FROM policy_cache WHERE childUid = :childUid")
    suspend fun get(childUid: String): PolicyCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(cache: PolicyCache)

    /**
     * Removes the cache of every child, not just one.
     */
    @Query("DELETE FROM policy_cache")
    suspend fun clear()
}
