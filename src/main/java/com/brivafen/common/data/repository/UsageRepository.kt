/*
 * Stores tracked usage in Room and posts whatever is still unreported. saveDay and reportUsage
 * share nothing but the Room rows. saveDay writes only the rows whose value changed. reportUsage
 * reads the unreported rows, posts them one date at a time through apiCall, and flags each date as
 * reported once it is accepted.
 */
package com.brivafen.common.data.repository

import com.brivafen.common.data.local.AppDatabase
import com.brivafen.common.data.local.UsageAppRecord
import com.brivafen.common.data.local.UsageSlotRecord
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.ApiService
import com.brivafen.common.data.remote.apiCall
import com.brivafen.common.data.remote.dto.UsageAppDto
import com.brivafen.common.data.remote.dto.UsageReportRequest
import com.brivafen.common.data.remote.dto.UsageReportResult
import com.brivafen.common.data.remote.dto.UsageSlotDto

/** The day's tracked usage: stored in Room and reported to the server. */
class UsageRepository(
    private val api: ApiService,
    private val db: AppDatabase,
) {
    /**
     * Saves the day's per-app foreground time and per-slot minutes. Only rows whose value changed
     * are written, because a written row is unreported again; app names come from the installed
     * apps already cached.
     */
    suspend fun saveDay(date: String, appMs: Map<String, Long>, slotMinutes: Map<String, Int>) {
        val dao = db.usageDao()
        // A package missing from the installed-app cache gets an empty name, which reportUsage
        // later sends as null.
        val names = dao.installedApps().associate { it.packageName to it.appName }
        // Compared by value: with saved {a: 1000} and appMs {a: 1000, b: 500}, only b is written;
        // a package with no saved row compares against null and is always written.
        val savedApps = dao.appRecords(date).associate { it.packageName to it.foregroundMs }
        dao.upsertAppRecords(
            appMs.filter { (pkg, ms) -> savedApps[pkg] != ms }
                .map { (pkg, ms) -> UsageAppRecord(date, pkg, names[pkg].orEmpty(), ms) }
        )
        val savedSlots = slotMinutes(date)
        dao.upsertSlotRecords(
            slotMinutes.filter { (id, minutes) -> savedSlots[id] != minutes }
                .map { (id, minutes) -> UsageSlotRecord(date, id, minutes) }
        )
    }

    /** The day's saved minutes per slot id. */
    suspend fun slotMinutes(date: String): Map<String, Int> =
        db.usageDao().slotRecords(date).associate { it.slotId to it.usedMinutes }

    /**
     * Reports the unreported rows, one request per date, oldest date first, and marks them
     * reported only after the server accepts them. Stops at the first failure and returns it;
     * null when nothing was waiting. Packages in [systemPackages] are sent as system components,
     * which the server leaves out of the day's total.
     */
    suspend fun reportUsage(systemPackages: Set<String> = emptySet()): ApiResult<UsageReportResult>? {
        val dao = db.usageDao()
        val apps = dao.unreportedAppRecords().groupBy { it.date }
        val slots = dao.unreportedSlotRecords().groupBy { it.date }
        var last: ApiResult<UsageReportResult>? = null
        // Each date present in either table appears once, sorted as strings, so a date with only
        // slot rows still gets its own request.
        for (date in (apps.keys + slots.keys).sorted()) {
            val dayApps = apps[date].orEmpty()
            val daySlots = slots[date].orEmpty()
            val request = UsageReportRequest(
                date = date,
                apps = dayApps.map {
                    UsageAppDto(it.packageName, it.foregroundMs, it.appName.ifBlank { null }, it.packageName in systemPackages)
                },
                slots = daySlots.map { UsageSlotDto(it.slotId, it.usedMinutes) },
            )
            val result = apiCall { api.reportUsage(request) }
            // Returning before marking leaves this date and every later one unreported, so the
            // next call resends them starting here.
            if (result is ApiResult.Failure) return result
            // Only the keys sent in this request are marked.
            dao.markAppRecordsReported(date, dayApps.map { it.packageName })
            dao.markSlotRecordsReported(date, daySlots.map { it.slotId })
            last = result
        }
        // The last accepted date's result, or null when no date was waiting.
        return last
    }
}
