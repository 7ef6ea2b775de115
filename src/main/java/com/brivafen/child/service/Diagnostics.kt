/*
 * Appends timestamped stage lines to a file under filesDir, so a later run can see the last stage
 * reached before a crash. init must store a context first; until then, every file operation
 * quietly does nothing. Each read, append, rewrite and trim runs under one lock. snapshotTrace
 * reads the file and empties it, and restoreTrace can put that text back in front of newer lines.
 * Whenever an append or restore pushes the file past 64 KB, trimIfNeeded keeps only the newest
 * lines.
 */
package com.brivafen.child.service

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 进程级诊断埋点。
 *
 * 在初始化关键节点逐条写入一行带时间的埋点到本地文件；之后可通过 [snapshotTrace]
 * 取出已记录的进度，闪退前最后停留在哪个阶段就一目了然。
 *
 * 设计约束：
 *  - 写入同步、轻量：闪退瞬间进程可能立刻没了，异步队列来不及落盘。
 *  - 单行附加信息最多 500 字符；这里只能记「最后到达的阶段」。
 *  - 全程不抛异常。
 */
object Diagnostics {

    private const val DIR = "diagnostics"
    private const val FILE_NAME = "breadcrumbs.txt"

    /** 单行埋点附加信息最大字符数，超长截断 */
    private const val MAX_ENTRY_CHARS = 500

    /** 文件超过此字节数时裁剪 */
    private const val MAX_FILE_BYTES = 64 * 1024

    /** 裁剪时最多保留的行数 */
    private const val MAX_LINES = 200

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /** 本进程启动时刻的 elapsedRealtime，用于在每行里记录「距进程启动 +X ms」相对耗时 */
    private val processStartUptime = SystemClock.elapsedRealtime()

    /**
     * It is marked volatile so that threads other than the one calling init can see the stored
     * context.
     */
    @Volatile private var appContext: Context? = null
    /**
     * This lock guards both the file and timeFormat.
     */
    private val writeLock = Any()

    /** 初始化：传入 ApplicationContext 以便后续 breadcrumb 不再依赖任何外部状态。 */
    fun init(context: Context) {
        runCatching { appContext = context.applicationContext }
    }

    /** 一条埋点的目标文件，未 init 时返回 null（breadcrumb 直接空操作）。 */
    private fun file(): File? {
        val ctx = appContext ?: return null
        return runCatching { File(File(ctx.filesDir, DIR), FILE_NAME) }.getOrNull()
    }

    /**
     * 记录一个初始化阶段达成。失败一律静默。
     *
     * @param stage 阶段名
     * @param detail 可选附加信息，例如异常类名
     */
    fun breadcrumb(stage: String, detail: String? = null) {
        runCatching {
            val f = file() ?: return
            val now = Date()
            val sb = StringBuilder()
            // SimpleDateFormat is not thread-safe; it is used only under the write lock.
            sb.append(synchronized(writeLock) { timeFormat.format(now) })
            sb.append(" [+").append(SystemClock.elapsedRealtime() - processStartUptime).append("ms]")
            sb.append(" [").append(Thread.currentThread().name).append("] ")
            sb.append(stage)
            if (!detail.isNullOrBlank()) {
                sb.append(" | ").append(detail.take(MAX_ENTRY_CHARS))
            }
            val line = sb.toString()
            // The append and the trim share one lock hold, so another writer cannot slip in
            // between them.
            synchronized(writeLock) {
                f.parentFile?.mkdirs()
                f.appendText(line + "\n", Charsets.UTF_8)
                trimIfNeeded(f)
            }
        }
    }

    /** 文件超过字节上限后只保留最新的部分行，避免无限膨胀。 */
    private fun trimIfNeeded(f: File) {
        runCatching {
            if (f.length() <= MAX_FILE_BYTES) return
            val lines = f.readLines()
            // A file made of a single oversized line is left as it is.
            if (lines.size <= 1) return
            var keep = lines.takeLast(MAX_LINES)
            // 按字节二次裁剪，每次减半直到不超过字节上限
            while (keep.size > 1 && keep.joinToString("\n").toByteArray(Charsets.UTF_8).size > MAX_FILE_BYTES) {
                // Each pass halves the kept lines: 200, then 100, then 50, and so on, until the
                // bytes fit or one line is left.
                keep = keep.takeLast(keep.size / 2)
            }
            // The trailing newline makes sure the next append starts on a fresh line.
            f.writeText(keep.joinToString("\n") + "\n", Charsets.UTF_8)
        }
    }

    /**
     * 记录一次被就地捕获、应用并没有崩溃、但值得留痕的异常。
     *
     * 调用方跟一句 `Diagnostics.swallowed("阶段名", e)` 即可。阶段会被填成
     * `已兜底异常(阶段名)`，detail 含异常类名 + 消息（已截断）。
     */
    fun swallowed(stage: String, error: Throwable) {
        // breadcrumb cuts this detail to 500 chars.
        breadcrumb("已兜底异常($stage)", "${error.javaClass.name}: ${error.message.orEmpty()}")
    }

    /**
     * 一次调用：取出文件中的全部埋点并清空文件；没有内容时返回 null。
     */
    fun snapshotTrace(): String? = runCatching {
        val f = file() ?: return null
        synchronized(writeLock) {
            if (!f.exists()) return null
            val text = f.readText(Charsets.UTF_8).trim()
            // The file is emptied right after reading, so each entry is returned only once unless
            // restoreTrace puts it back.
            f.writeText("", Charsets.UTF_8)
            text.ifBlank { null }
        }
    }.getOrNull()

    /**
     * 返回上一次埋点写入的时刻（file 末尾非空行的时间戳）。
     */
    fun lastEntryTime(): Date? = runCatching {
        val f = file() ?: return null
        synchronized(writeLock) {
            if (!f.exists()) return null
            val last = f.readLines().lastOrNull { it.isNotBlank() } ?: return null
            // 行首格式 `yyyy-MM-dd'T'HH:mm:ss.SSSZ [+...ms]`，先剥掉 ` [+` 及之后的部分再 parse
            val timePart = last.substringBefore(" [+")
            timeFormat.parse(timePart)
        }
    }.getOrNull()

    /** 当前进程名（低版本系统退化为进程 pid）。供崩溃日志 header 使用。 */
    fun processName(): String = runCatching {
        // On API 28 and above, this is the real process name. Any exception yields "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else Process.myPid().toString()
    }.getOrDefault("unknown")

    /** 手动清空本地埋点文件。 */
    fun clear() {
        runCatching { file()?.let { f -> synchronized(writeLock) { f.writeText("", Charsets.UTF_8) } } }
    }

    /**
     * 把先前取出的埋点文本补回文件开头。
     *
     * @param trace 要补回的条目文本（形如 snapshotTrace() 的产物）。
     */
    fun restoreTrace(trace: String) {
        runCatching {
            val f = file() ?: return
            synchronized(writeLock) {
                f.parentFile?.mkdirs()
                val cur = if (f.exists()) f.readText(Charsets.UTF_8) else ""
                // 旧埋点放前，新埋点接着写——时间序保留
                f.writeText((trace.trimEnd() + "\n" + cur).trimStart(), Charsets.UTF_8)
                // If the combined text is over the limit, trimming drops the oldest lines first,
                // and these include the restored ones.
                trimIfNeeded(f)
            }
        }
    }
}
