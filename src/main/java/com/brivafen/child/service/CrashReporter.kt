/*
 * Records uncaught exceptions as text files in the uploader's pending directory, then hands each
 * exception on to whatever default handler was set before. When a crash happens, recordCrash first
 * leaves a Diagnostics breadcrumb. It then builds a metadata header plus the exception chain
 * through buildCrashText, fullStackTrace and the recursive dumpTrace, and caps the result at 64 KB
 * of UTF-8 before writing it. DiagnosticsUploader owns the pending directory and its size limits,
 * and this object only delegates to it for uploads and counts. install must run before any
 * breadcrumb can reach disk, because it is the call that initializes Diagnostics.
 */
package com.brivafen.child.service

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃日志捕获器。
 *
 * [install] 把 Thread.setDefaultUncaughtExceptionHandler 包一层：
 *
 *  1. 记录本次进程的环境元数据（App 版本、ROM 指纹、进程名、崩溃时间戳）；
 *  2. 拼接异常链（cause / suppressed）的完整栈；
 *  3. 落盘到 pending 目录下的 `<timestamp>-<rand>.txt`；
 *  4. 调用 [DiagnosticsUploader] 对 pending 目录执行数量上限清理；
 *  5. 不吞掉默认 handler —— 把异常继续交给原始 handler 让系统走正常退出流程。
 *
 * 设计要点：
 *  - 记录过程中的异常一律吞掉，不影响后续交给原始 handler。
 *  - 写盘用同步 IO：thread 可能立刻退出，异步来不及就丢了。
 */
object CrashReporter {

    private const val TAG = "CrashReporter"

    /** 单次崩溃日志最大字节数，超过截断，避免极端堆栈撑爆本地磁盘 */
    private const val MAX_FILE_BYTES = 64 * 1024

    /** 异常 message 进快照时的单条上限 */
    private const val MAX_MESSAGE_CHARS = 2_000

    /** 单段栈文本最大字符数（不含 maxFileBytes 兜底，二者都生效） */
    private const val MAX_STACK_CHARS = 60_000

    /** 异常链往回扫的最大层数，防形参奇怪的循环 cause */
    private const val MAX_CAUSE_DEPTH = 8

    /**
     * This formatter is shared without a lock, but in practice it only runs inside the crash
     * handler.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * 安装崩溃处理器，原有的默认 handler 会在记录完成后继续被调用。
     */
    fun install(context: Context) {
        // Any failure here is swallowed, so the app keeps starting even if the handler could not
        // be installed.
        runCatching {
            // The lambda captures only the application context, never the caller's context.
            val appContext = context.applicationContext
            // 初始化诊断埋点，后续 breadcrumb 才能写入
            Diagnostics.init(appContext)
            Diagnostics.breadcrumb("进程启动", "CrashReporter.install")

            // The old handler is read before it is replaced. Calling install twice chains the two
            // wrappers, so each crash would then be recorded twice.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching { recordCrash(appContext, thread, throwable) }
                // Handing the exception on lets the system finish its normal crash and exit. If no
                // handler existed before, the thread just ends after recording.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable)
                }
            }
            Log.w(TAG, "崩溃处理器已安装")
        }
    }

    /** 把一条崩溃写到 pending 目录，并对目录执行上限清理。 */
    private fun recordCrash(app: Context, thread: Thread, throwable: Throwable) {
        // 第一时间写入埋点，万一紧接着写文件失败（同样闪退），埋点本身仍能为排查提供线索
        Diagnostics.breadcrumb(
            "未捕获异常",
            "${throwable.javaClass.name}: ${throwable.message.orEmpty()}".take(200),
        )
        val now = Date()
        // The whole report is built in memory first, so the write below is a single synchronous
        // call.
        val rawText = buildCrashText(app, thread, throwable, now)
        // The character count is checked first as a cheap shortcut. A UTF-8 encoding never has
        // fewer bytes than the string has chars, so a long enough string skips encoding
        // altogether.
        val truncated = rawText.length > MAX_FILE_BYTES ||
            rawText.toByteArray(Charsets.UTF_8).size > MAX_FILE_BYTES
        val text = if (truncated) truncateToBytes(rawText, MAX_FILE_BYTES) else rawText

        // When the uploader gives no directory, nothing is written and no limits are enforced.
        val dir = DiagnosticsUploader.pendingDirOf(app) ?: return
        dir.mkdirs()
        // The name is the crash time in epoch millis plus a random number from 1000 to 9999. Two
        // crashes in the same millisecond are therefore unlikely to overwrite each other.
        val fileName = "${now.time}-${(1_000..9_999).random()}.txt"
        File(dir, fileName).writeText(
            text + if (truncated) "\n\n[已截断] 原始内容超过 ${MAX_FILE_BYTES / 1024}KB，仅保留前部\n" else "",
            Charsets.UTF_8,
        )
        // Limits are enforced after the write, so the new file counts toward the cap.
        DiagnosticsUploader.enforceLimits(dir)
        Log.e(TAG, "崩溃已落盘: $fileName")
    }

    /**
     * 拼装崩溃文本主体：元数据 header + 完整异常链。
     */
    private fun buildCrashText(app: Context, thread: Thread, throwable: Throwable, now: Date): String {
        // If the package lookup fails, the header shows "?" for the version name and -1 for the
        // version code.
        val pkgInfo = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }
            .getOrNull()
        val versionName = pkgInfo?.versionName ?: "?"
        val versionCode = pkgInfo?.let { PackageInfoCompat.getLongVersionCode(it).toInt() } ?: -1

        val sb = StringBuilder()
        sb.append("occurredAt: ").append(timeFormat.format(now)).append('\n')
        sb.append("appVersionName: ").append(versionName).append('\n')
        sb.append("appVersionCode: ").append(versionCode).append('\n')
        sb.append("brand: ").append(Build.BRAND).append('\n')
        sb.append("model: ").append(Build.MODEL).append('\n')
        sb.append("manufacturer: ").append(Build.MANUFACTURER).append('\n')
        sb.append("sdkInt: ").append(Build.VERSION.SDK_INT).append('\n')
        sb.append("androidRelease: ").append(Build.VERSION.RELEASE).append('\n')
        sb.append("romFingerprint: ").append(Build.FINGERPRINT).append('\n')
        sb.append("processName: ").append(Diagnostics.processName()).append('\n')
        sb.append("threadName: ").append(thread.name).append('\n')
        sb.append("exceptionClass: ").append(throwable.javaClass.name).append('\n')
        sb.append("exceptionMessage: ").append(throwable.message.orEmpty().take(MAX_MESSAGE_CHARS)).append('\n')
        sb.append('\n')
        sb.append("---- stacktrace ----").append('\n')
        sb.append(fullStackTrace(throwable))
        return sb.toString()
    }

    /** 把 throwable 展开成「主栈 + Caused by + Suppressed」的扁平文本。 */
    private fun fullStackTrace(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        // If serialization throws partway, the lines already printed are kept and a note is added
        // after them.
        runCatching { dumpTrace(pw, throwable, prefix = "", depth = 0) }
            .onFailure { pw.println("(栈序列化失败: ${it.javaClass.name}: ${it.message})") }
        pw.flush()
        val raw = sw.toString()
        // For example, 70,000 chars of trace keeps the first 60,000 plus a truncation marker. A
        // blank result is replaced with an empty-stack placeholder.
        return if (raw.length > MAX_STACK_CHARS) raw.take(MAX_STACK_CHARS) + "\n[已截断]" else raw.ifBlank { "(空栈)" }
    }

    /** 递归扫描 cause / suppressed，但限深度防止循环引用打爆日志。 */
    private fun dumpTrace(pw: PrintWriter, throwable: Throwable, prefix: String, depth: Int) {
        pw.println("$prefix${throwable.javaClass.name}: ${throwable.message.orEmpty()}")
        for (frame in throwable.stackTrace) {
            pw.println("$prefix\tat $frame")
        }
        // Frames at the current level are printed before this check. As a result, levels 0 through
        // 8 all show their frames, and only the nesting below level 8 is dropped.
        if (depth >= MAX_CAUSE_DEPTH) {
            pw.println("$prefix (cause 链超过 $MAX_CAUSE_DEPTH 层，已省略)")
            return
        }
        val cause = throwable.cause
        // This check only catches an exception that is its own direct cause. Longer cycles are
        // stopped by the depth limit instead.
        if (cause != null && cause !== throwable) {
            pw.println("$prefix Caused by:")
            dumpTrace(pw, cause, "$prefix  ", depth + 1)
        }
        for (suppressed in throwable.suppressed) {
            pw.println("$prefix Suppressed:")
            // Suppressed exceptions use the same depth budget and two-space indent as causes.
            dumpTrace(pw, suppressed, "$prefix  ", depth + 1)
        }
    }

    /** 按 UTF-8 字节上限截断，避免截到字符中间乱码。 */
    private fun truncateToBytes(text: String, maxBytes: Int): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= maxBytes) return text
        // Because bytes.size is greater than maxBytes here, bytes[maxBytes] is a valid index and
        // is the first byte that gets cut off.
        var end = maxBytes
        // utf-8 多字节 lead byte 是 11xxxxxx；续字节是 10xxxxxx，把截点往前推到首字节
        while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end--
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    /** 触发一次 pending 上传。 */
    fun uploadPending(context: Context) {
        DiagnosticsUploader.uploadPending(context)
    }

    /** 当前 pending 队列大小。 */
    fun pendingCount(context: Context): Int = runCatching {
        // The count is 0 if there is no directory or if anything throws.
        val dir = DiagnosticsUploader.pendingDirOf(context.applicationContext) ?: return 0
        DiagnosticsUploader.allCrashFiles(dir).size
    }.getOrDefault(0)
}
