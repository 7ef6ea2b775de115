/*
 * Sends crash records and a breadcrumb trace to the backend without authentication, with all
 * network work on a private IO coroutine scope so callers return at once. uploadPending runs crash
 * upload and then breadcrumb upload in one coroutine, while flushSoon sends breadcrumbs only after
 * a debounce delay. Crash files sit under filesDir/crash/pending, and each failed upload moves a
 * file one level deeper into retry-1 or retry-2. The parent directory name is the only record of
 * how many attempts a file has had. enforceLimits prunes the same tree by age and count, and
 * pendingFlush is the one piece of mutable state, shared between flushSoon calls.
 */
package com.brivafen.child.service

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.brivafen.common.data.remote.ApiClient
import com.brivafen.common.data.remote.dto.BreadcrumbsRequest
import com.brivafen.common.data.remote.dto.CrashReportRequest
import com.brivafen.common.di.ServiceLocator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 诊断上报 —— 子端尽力而为把"崩溃记录 + 打点轨迹"回传后台（均无鉴权）。
 *
 * 协程：自带 IO + SupervisorJob 作用域，调用方立即返回，绝不在主线程做网络。
 *
 * ==================== 内置防护 ====================
 *  1. 整轨包裹 runCatching，绝不抛出；
 *  2. 每一步网络均 runCatching + withTimeoutOrNull（20s），单条请求卡死被硬切回；
 *  3. 运行在 [kotlinx.coroutines.SupervisorJob] 作用域 —— 子协程失败互相隔离，未捕获异常由 crashGuard 兜住；
 *  4. 仅上报成功才删崩溃文件；失败则移入 retry-N 目录等待下次重试，达到 [MAX_UPLOAD_ATTEMPTS] 次后删除。
 */
object DiagnosticsUploader {

    private const val TAG = "CrashReporter"
    /** 网络上传单步超时：20s 内未完成即硬切回，绝不卡住上传协程。 */
    private const val UPLOAD_TIMEOUT_MS = 20_000L
    /**
     * enforceLimits applies this cap only to files directly in the pending directory, not to the
     * retry subdirectories.
     */
    const val MAX_PENDING_FILES = 5
    /** 重试上限：崩溃文件上传失败达 3 次后删除。 */
    const val MAX_UPLOAD_ATTEMPTS = 3
    /**
     * In milliseconds, 7 days is 7 × 24 × 60 × 60 × 1000 = 604,800,000; enforceLimits multiplies
     * it as a Long.
     */
    const val MAX_AGE_DAYS = 7

    /** 崩溃记录待上传目录（相对 filesDir）。 */
    private const val DIR_PENDING = "crash/pending"

    /** 打点补发去抖窗口（ms）：[flushSoon] 启动后延迟该时长再 flush。 */
    private const val FLUSH_DEBOUNCE_MS = 5_000L

    /** 协程未捕获异常兜底：只记摘要，绝不抛回触发连锁崩溃。 */
    private val crashGuard: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, e ->
            Diagnostics.breadcrumb(
                "诊断上传协程未捕获异常（已兜住）",
                "${e::class.java.name}: ${e.message ?: ""}"
            )
            Log.e(TAG, "诊断上传协程未捕获异常（已兜住）", e)
        }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later uploadPending and
     * flushSoon calls can still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + crashGuard)

    fun uploadPending(context: Context) {
        // Crashes are uploaded before breadcrumbs, one after the other, in the same coroutine.
        scope.launch {
            runCatching {
                val app = context.applicationContext
                uploadCrashes(app)
                uploadBreadcrumbs(app)
            }.onFailure {
                Log.w(TAG, "上传遗留诊断数据失败: ${it::class.java.name}: ${it.message}")
            }
        }
    }

    /**
     * 去抖补发打点：本方法不阻塞，实际上传交给 [scope]。
     *  1. 共用 [scope] + [crashGuard]，异常不外抛；
     *  2. 已有等待中的 flush 协程且仍活跃 → 直接 return，不重复起；
     *  3. 窗口 [FLUSH_DEBOUNCE_MS] 后调 [uploadBreadcrumbs]：失败时快照由其 restoreTrace 放回待补发。
     */
    fun flushSoon(context: Context) {
        runCatching {
            // 已有等待中的 flush：不重复起；Job 已终结的不算活跃。
            val current = pendingFlush
            // If a flush is already waiting, later calls inside the 5 s window fold into it, so a
            // burst of calls sends one upload.
            if (current != null && current.isActive) return
            pendingFlush = scope.launch {
                delay(FLUSH_DEBOUNCE_MS)
                // Only the application context is passed on, so the delayed coroutine does not
                // hold the caller's context.
                runCatching { uploadBreadcrumbs(context.applicationContext) }
                    .onFailure { Log.w(TAG, "补发打点失败: ${it.message}") }
            }
        }
    }

    /** [flushSoon] 当前等待中的 flush 协程。 */
    @Volatile
    private var pendingFlush: Job? = null

    // ---- 崩溃记录上传 ----

    private suspend fun uploadCrashes(app: Context) {
        val dir = pendingDir(app) ?: return
        // 全量候选 = 当前 + retry-1 + retry-2。
        val candidates = allCrashFiles(dir)
        for (file in candidates) {
            // A read or parse exception becomes null here, so it is handled the same way as blank
            // content.
            val req = runCatching { parseCrashFile(file) }.getOrNull()
            if (req == null) {
                // 无法解析或内容为空的记录直接删除，避免反复重试堵住管线。
                file.delete()
                continue
            }
            // A timeout makes withTimeoutOrNull return null, and an exception makes getOrNull
            // return null; both become false, which sends the file to scheduleRetry.
            val ok = runCatching {
                withTimeoutOrNull(UPLOAD_TIMEOUT_MS) {
                    ApiClient.withoutAuth { ServiceLocator.api.uploadCrash(req) }.success
                }
            }.getOrNull() ?: false
            if (ok) {
                file.delete()
                Log.w(TAG, "崩溃已上报并删除: ${file.name}")
            } else {
                // 上传失败（含超时）：移入下一级 retry 目录，或达上限后删除。
                scheduleRetry(dir, file)
            }
        }
    }

    // ---- 打点轨迹上传 ----

    private suspend fun uploadBreadcrumbs(app: Context) {
        // If there is no snapshot, or taking it throws, there is nothing to send and the upload is
        // skipped.
        val snapshot = runCatching { Diagnostics.snapshotTrace() }.getOrNull() ?: return
        val req = BreadcrumbsRequest(
            appVersionCode = versionCode(app),
            appVersionName = versionName(app),
            brand = Build.BRAND,
            model = Build.MODEL,
            sdkInt = Build.VERSION.SDK_INT,
            androidRelease = Build.VERSION.RELEASE,
            processName = Diagnostics.processName(),
            trace = snapshot,
            lastEntryAt = Diagnostics.lastEntryTime()?.let { formatTime(it) }
        )
        val ok = runCatching {
            withTimeoutOrNull(UPLOAD_TIMEOUT_MS) {
                ApiClient.withoutAuth { ServiceLocator.api.uploadBreadcrumbs(req) }.success
            }
        }.getOrNull() ?: false
        // Only a failed upload puts the snapshot back; after success the snapshot taken above is
        // simply dropped.
        if (ok) {
            Log.w(
                TAG,
                "打点快照已上报（${snapshot.lineSequence().count()} 行）"
            )
        } else {
            // 上传失败：把快照放回内存轨迹，待下次补发。
            runCatching { Diagnostics.restoreTrace(snapshot) }
        }
    }

    // ---- 解析 + 工具 ----

    /** 崩溃文件格式：头区为 `key: value` 行，`---- stacktrace ----` 之后为堆栈。 */
    private fun parseCrashFile(file: File): CrashReportRequest? {
        val text = file.readText(Charsets.UTF_8)
        if (text.isBlank()) return null
        val idx = text.indexOf("---- stacktrace ----")
        // Without the stacktrace marker the header is empty, so every metadata field comes out
        // null and the whole text is used as the stack.
        val header = if (idx >= 0) text.substring(0, idx) else ""
        val stack = if (idx >= 0) text.substring(idx + "---- stacktrace ----".length).trim()
        else text.trim()
        if (stack.isBlank()) return null
        val meta = header.lineSequence().mapNotNull { line ->
            val sep = line.indexOf(':')
            // Only the first colon splits a line, so "threadName: main" gives ("threadName",
            // "main"). Lines with no colon, or a colon at index 0, are skipped, and a repeated key
            // keeps its last value in toMap.
            if (sep <= 0) null else line.substring(0, sep).trim() to line.substring(sep + 1).trim()
        }.toMap()
        return CrashReportRequest(
            appVersionCode = meta["appVersionCode"]?.toIntOrNull(),
            appVersionName = meta["appVersionName"],
            brand = meta["brand"],
            model = meta["model"],
            manufacturer = meta["manufacturer"],
            sdkInt = meta["sdkInt"]?.toIntOrNull(),
            androidRelease = meta["androidRelease"],
            romFingerprint = meta["romFingerprint"],
            processName = meta["processName"],
            threadName = meta["threadName"],
            exceptionClass = meta["exceptionClass"],
            exceptionMessage = meta["exceptionMessage"],
            stack = stack,
            occurredAt = meta["occurredAt"]
        )
    }

    /** 诊断 pending 目录（crash/pending）；异常时返 null，上游跳过本轮。 */
    private fun pendingDir(app: Context): File? =
        runCatching { File(app.filesDir, DIR_PENDING) }.getOrNull()

    /**
     * Gives the same crash/pending path as pendingDir, but first takes the application context
     * from any context passed in.
     */
    fun pendingDirOf(context: Context): File? =
        runCatching { File(context.applicationContext.filesDir, DIR_PENDING) }.getOrNull()

    private fun versionName(app: Context): String? =
        runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull()

    private fun versionCode(app: Context): Int? =
        runCatching {
            // The long version code is converted to Int so it fits the Int field on the request.
            PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt()
        }.getOrNull()

    /** ISO-8601 带毫秒与时区偏移，如 "yyyy-MM-dd'T'HH:mm:ss.SSS+0800"。 */
    private fun isoFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * isoFormat builds a new SimpleDateFormat on every call, so no formatter instance is shared
     * between IO threads.
     */
    fun formatTime(date: Date): String = isoFormat().format(date)

    // ---- 清理工具 ----

    /** 目录下所有常规文件（排除子目录）；listFiles() 可能返 null，统一兜底为空。 */
    fun filesIn(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile }.orEmpty()

    /** 扫描主 pending 目录 + retry-1..retry-(MAX_UPLOAD_ATTEMPTS-1) 子目录下的全部崩溃文件。 */
    fun allCrashFiles(dir: File): List<File> = buildList {
        addAll(filesIn(dir))
        // With MAX_UPLOAD_ATTEMPTS = 3, this loop scans retry-1 and retry-2 only.
        for (n in 1 until MAX_UPLOAD_ATTEMPTS) {
            val sub = File(dir, "retry-$n")
            if (sub.isDirectory) addAll(filesIn(sub))
        }
    }

    /** 从父目录名解析已尝试次数——retry-N 返 N；其他目录名返 0。 */
    fun attemptsOf(file: File): Int =
        file.parentFile?.name?.removePrefix("retry-")?.toIntOrNull() ?: 0

    /**
     * 上传失败处理：尝试次数 +1；达到 [MAX_UPLOAD_ATTEMPTS] 则删除，否则移到 retry-N 目录。
     * runCatching 包底，IO 异常静默吞掉。
     */
    private fun scheduleRetry(dir: File, file: File) {
        runCatching {
            // The path through the attempt counter: pending (0) moves to retry-1, retry-1 (1)
            // moves to retry-2, and retry-2 (2) gives 2+1 = 3, so the file is deleted. That is
            // three failed uploads in all.
            val attemptN = attemptsOf(file)
            if (attemptN + 1 >= MAX_UPLOAD_ATTEMPTS) {
                file.delete()
            } else {
                val retryDir = File(dir, "retry-${attemptN + 1}")
                // mkdirs must run before renameTo, because the move needs the target directory to
                // exist.
                retryDir.mkdirs()
                file.renameTo(File(retryDir, file.name))
            }
        }
    }

    /**
     * 清理：删除超过 [MAX_AGE_DAYS] 天或尝试次数已达上限的文件；
     * 主 pending 目录按文件名排序后只保留最后 [MAX_PENDING_FILES] 个。runCatching 兜底。
     */
    fun enforceLimits(dir: File) {
        runCatching {
            val now = System.currentTimeMillis()
            for (f in allCrashFiles(dir)) {
                // lastModified is compared with the current time, and the limit is 604,800,000 ms.
                if (now - f.lastModified() > MAX_AGE_DAYS * 24L * 60 * 60 * 1000 ||
                    attemptsOf(f) >= MAX_UPLOAD_ATTEMPTS
                ) {
                    f.delete()
                }
            }
            // Sorting by name sets the order for the trim below, so the files that sort first by
            // name are the ones deleted.
            val kept = filesIn(dir).sortedBy { it.name }
            if (kept.size > MAX_PENDING_FILES) {
                // dropLast(5) returns every file except the last five. For example, with 8 files
                // it returns the first 3, which are deleted, and the 5 that sort last are kept.
                kept.dropLast(MAX_PENDING_FILES).forEach { it.delete() }
            }
        }
    }
}
