/*
 * Persists a list of AI chat messages as one UTF-8 JSON file in the given directory. load, save
 * and clear each move to the IO dispatcher and then take a single shared Mutex, so file access
 * from one store instance never interleaves. save encodes through AiChatHistoryCodec, writes a
 * sibling .tmp file and swaps it into place. load decodes the file and moves oversized or
 * undecodable files aside to a .bad file. Read, write, delete and backup failures are logged
 * through the log callback and returned as false or an empty history rather than thrown.
 */
package com.brivafen.child.ui.english

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * AI 对话历史持久化：原子写入、损坏文件备份与异步串行化写盘。
 *
 * 不记录聊天原文，仅记录有界容量裁剪、文件损坏、读取失败、写入失败、清空失败等摘要。
 */
class AiChatHistoryStore(
    private val directory: File,
    private val fileName: String = FILE_NAME,
    private val log: (summary: String, detail: String) -> Unit = { _, _ -> }
) {
    // messages is non-empty only after a successful decode; corruptReason is set for oversized or
    // Corrupt files; backupFile stays null when no backup was made or the backup failed.
    data class LoadResult(
        val messages: List<AiChatMessageUi> = emptyList(),
        val corruptReason: String? = null,
        val backupFile: File? = null
    )

    // kotlinx Mutex is not reentrant, so code running under the lock must not call load, save or
    // clear again, or it would suspend forever.
    private val mutex = Mutex()
    private val target: File get() = File(directory, fileName)

    /** 异步加载历史。文件过大或损坏时备份后从空历史开始；不可读时直接从空历史开始。 */
    suspend fun load(): LoadResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadLocked()
        }
    }

    /**
     * 异步编码、裁剪并在互斥锁内串行原子写入。返回 true 表示已写盘；
     * false 表示写入失败并已记录摘要。
     */
    suspend fun save(messages: List<AiChatMessageUi>): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val encoded = AiChatHistoryCodec.encode(messages)
            // Logs only the counts reported by the codec, never message text.
            if (encoded.droppedOldest > 0 || encoded.truncatedContent > 0) {
                log(
                    "AI 对话/历史已按上限裁剪",
                    "保留=${encoded.keptCount}条 丢弃最旧=${encoded.droppedOldest}条 截断超长=${encoded.truncatedContent}条"
                )
            }
            // Any exception from the write becomes a false result after it is logged.
            runCatching { writeAtomically(target, encoded.json) }
                .onFailure { error ->
                    log("AI 对话/历史保存失败（已兜住）", "${error.javaClass.simpleName}: ${error.message}")
                }
                .isSuccess
        }
    }

    /** 串行清空真实记录及可能遗留的临时写入文件；成功返回 true，失败返回 false。 */
    suspend fun clear(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val primary = target
                if (primary.exists() && !primary.delete()) {
                    throw IOException("删除聊天记录文件失败：${primary.name}")
                }
                // This matches the temporary name used by writeAtomically, because target.name
                // equals fileName; the result of the delete is ignored, so an absent .tmp file is
                // not a failure.
                val temporary = File(directory, "$fileName.tmp")
                temporary.delete()
            }.onFailure { error ->
                log("AI 对话/清空历史失败（已兜住）", "${error.javaClass.simpleName}: ${error.message}")
            }.isSuccess
        }
    }

    private fun loadLocked(): LoadResult {
        val file = target
        if (!file.exists()) return LoadResult()
        // The size is checked before reading, so a file over 1048576 bytes is never loaded into
        // memory and is handled like a corrupt file.
        if (file.length() > MAX_LOAD_BYTES) {
            val reason = "文件过大：${file.length()} 字节"
            return LoadResult(corruptReason = reason, backupFile = backupCorrupt(file, reason))
        }

        val raw = try {
            file.readText(Charsets.UTF_8)
        } catch (error: Exception) {
            log("AI 对话/历史读取失败（已兜住）", "${error.javaClass.simpleName}: ${error.message}")
            // An unreadable file is left in place without a backup, and the next save overwrites
            // it.
            return LoadResult()
        }

        return when (val decoded = AiChatHistoryCodec.decode(raw)) {
            is AiChatHistoryCodec.DecodeResult.Ok ->
                LoadResult(messages = decoded.messages)
            is AiChatHistoryCodec.DecodeResult.Empty ->
                LoadResult()
            is AiChatHistoryCodec.DecodeResult.Corrupt ->
                LoadResult(corruptReason = decoded.reason, backupFile = backupCorrupt(file, decoded.reason))
        }
    }

    private fun backupCorrupt(file: File, reason: String): File? {
        // The name is fixed, so each backup replaces the previous one.
        val backup = File(file.parentFile ?: directory, "$fileName.bad")
        val result = runCatching {
            if (backup.exists()) backup.delete()
            // If the rename fails, the fallback copies the file and then deletes the original; if
            // that delete fails, the method returns null even though the copy exists.
            if (!file.renameTo(backup)) {
                file.copyTo(backup, overwrite = true)
                if (!file.delete()) throw IOException("备份后删除原文件失败")
            }
            backup
        }.onFailure { error ->
            log("AI 对话/损坏历史备份失败（已兜住）", "${error.javaClass.simpleName}: ${error.message}")
        }.getOrNull()
        result?.let {
            log("AI 对话/历史文件损坏，已忽略并备份", "备份=${backup.name}；原因=$reason")
        }
        return result
    }

    private fun writeAtomically(target: File, text: String) {
        val dir = target.parentFile ?: directory
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("聊天记录目录不可用：${dir.absolutePath}")
        }

        val temporary = File(dir, "${target.name}.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(text.toByteArray(Charsets.UTF_8))
            output.flush()
            // A failed sync is ignored; the bytes have already been written and flushed.
            runCatching { output.fd.sync() }
        }

        // When renameTo cannot replace an existing target, Files.move with REPLACE_EXISTING is
        // tried next.
        if (temporary.renameTo(target)) return

        if (runCatching {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }.isSuccess) {
            return
        }

        // 重命名与移动都失败时，先删除旧文件再重命名，最后退回复制。
        if (target.exists() && !target.delete()) {
            // Removes the temporary file so a failed replacement leaves no leftover .tmp file
            // behind.
            temporary.delete()
            throw IOException("无法替换聊天记录文件：${target.name}")
        }
        if (!temporary.renameTo(target)) {
            // If copyTo throws, the .tmp file remains; clear removes it later.
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
    }

    companion object {
        const val FILE_NAME = "ai_chat.json"
        private const val MAX_LOAD_BYTES = 1048576
    }
}
