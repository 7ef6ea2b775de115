/*
 * Saves the message list as one JSON file and reads it back, running both operations on the IO
 * dispatcher under a shared mutex. Saving encodes through MessageCacheCodec, which may trim the
 * list, then writes a temp file and swaps it in. Loading decodes through the same codec and moves
 * an oversized or corrupt file aside as a .bad backup. Errors are caught and reported through the
 * injected log callback.
 */
package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * 留言本地缓存存储：把留言缓存为一个 JSON 文件。
 *
 * 目录与文件名由构造注入。
 */
class MessageCacheStore(
    private val directory: File,
    private val fileName: String = FILE_NAME,
    private val log: (tag: String, detail: String) -> Unit = { _, _ -> },
) {

    // Serializes load and save within this instance only; other instances or processes using the
    // same file are not covered.
    private val mutex = Mutex()

    /** 本存储拥有的缓存文件（存储层自行派生 `<name>.tmp` / `<name>.bad` 不在此列）。 */
    private fun targetFile(): File = File(directory, fileName)

    /** 读出本地缓存。文件不存在 → 空（非损坏）；文件大于 [MAX_LOAD_BYTES] → 损坏；内容非法 → 损坏。 */
    suspend fun load(): LoadResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadLocked()
        }
    }

    /** 原子保存一份留言快照（写 `<name>.tmp` 后重命名替换）。失败只记日志并返回 false。 */
    suspend fun save(messages: List<MessageDto>): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val encoded = MessageCacheCodec.encode(messages)
            // Logged only when the codec dropped or truncated something; the trimmed JSON is still
            // saved.
            if (encoded.droppedOldest > 0 || encoded.truncatedBody > 0) {
                log(
                    "留言/缓存已按上限裁剪",
                    "保留=${encoded.keptCount}条 丢弃最旧=${encoded.droppedOldest}条 截断超长=${encoded.truncatedBody}条",
                )
            }
            // Write exceptions become false instead of propagating to the caller.
            runCatching { writeAtomically(targetFile(), encoded.json) }
                .onFailure { e ->
                    log(
                        "留言/缓存保存失败（已兜住）",
                        "${e.javaClass.simpleName}: ${e.message}",
                    )
                }
                .isSuccess
        }
    }

    private fun loadLocked(): LoadResult {
        val file = targetFile()
        if (!file.exists()) return LoadResult()
        // Checked before reading, so a 600 KB file, over the 524288-byte limit, is backed up
        // without being loaded into memory.
        if (file.length() > MAX_LOAD_BYTES) {
            val reason = "文件过大：${file.length()} 字节"
            return LoadResult(corruptReason = reason, backupFile = backupCorrupt(file, reason))
        }
        val text = try {
            file.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            // 读失败：降级为空，原文件保留。
            log(
                "留言/缓存读取失败（已兜住）",
                "${e.javaClass.simpleName}: ${e.message}",
            )
            return LoadResult()
        }
        // An Empty decode is treated like a missing file; only Corrupt triggers a backup.
        return when (val decoded = MessageCacheCodec.decode(text)) {
            is MessageCacheCodec.DecodeResult.Empty -> LoadResult()
            is MessageCacheCodec.DecodeResult.Ok -> LoadResult(decoded.messages)
            is MessageCacheCodec.DecodeResult.Corrupt ->
                LoadResult(corruptReason = decoded.reason, backupFile = backupCorrupt(file, decoded.reason))
        }
    }

    /** 损坏缓存按一次性备份策略处理：同名 `.bad` 覆盖旧备份，不产生原文件轮转。 */
    private fun backupCorrupt(file: File, reason: String): File? {
        val bad = File(file.parentFile ?: directory, "$fileName.bad")
        return runCatching {
            if (bad.exists()) bad.delete()
            // Rename is tried first; otherwise the file is copied then deleted, and a failed
            // delete makes the method return null while the original file stays.
            if (!file.renameTo(bad)) {
                file.copyTo(bad, overwrite = true)
                if (!file.delete()) throw IOException("备份后删除原文件失败")
            }
            bad
        }.onFailure { e ->
            log(
                "留言/损坏缓存备份失败（已兜住）",
                "${e.javaClass.simpleName}: ${e.message}",
            )
        }.getOrNull()?.also {
            log("留言/缓存文件损坏，已忽略并备份", "备份=${it.name}；原因=$reason")
        }
    }

    private fun writeAtomically(target: File, text: String) {
        val dir = target.parentFile ?: directory
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("留言缓存目录不可用：${dir.absolutePath}")
        }
        val tmp = File(dir, "${target.name}.tmp")
        // Content is fully written and synced to the temp file before any rename; a failing sync
        // is ignored.
        FileOutputStream(tmp).use { output ->
            output.write(text.toByteArray(Charsets.UTF_8))
            output.flush()
            runCatching { output.fd.sync() }
        }
        // Fallback order: rename, Files.move with replace, then delete the target and rename,
        // finally copy over it.
        if (tmp.renameTo(target)) return

        runCatching {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }.onSuccess { return }

        // If the old file cannot be removed, the temp file is discarded and the previous cache is
        // kept.
        if (target.exists() && !target.delete()) {
            tmp.delete()
            throw IOException("无法替换留言缓存文件：${target.name}")
        }
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    // messages is empty both for a missing and a corrupt cache; corruptReason tells them apart,
    // and backupFile is null when the backup failed.
    data class LoadResult(
        val messages: List<MessageDto> = emptyList(),
        /** 非空表示缓存损坏（原因见内容）；空=缓存正常或不存在。 */
        val corruptReason: String? = null,
        val backupFile: File? = null,
    )

    companion object {
        const val FILE_NAME = "messages_cache.json"

        /** 读取缓存文件时允许的最大字节数（512 KB）。 */
        private const val MAX_LOAD_BYTES = 512 * 1024
    }
}
