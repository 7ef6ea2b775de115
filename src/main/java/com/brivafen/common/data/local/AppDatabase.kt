/*
 * Room database over the four cache and usage tables, shared as a single instance from get, which
 * callers use to reach the policy and usage DAOs.
 */
package com.brivafen.common.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PolicyCache::class, UsageSlotRecord::class, UsageAppRecord::class, InstalledAppRecord::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun policyDao(): PolicyDao
    abstract fun usageDao(): UsageDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock so racing callers build only one database; a
                // version change with no migrations wipes and recreates the tables.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "kids_guardian.db"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
