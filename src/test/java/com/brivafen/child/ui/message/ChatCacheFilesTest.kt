/*
 * Exercises MessageCacheStore, AiChatHistoryStore and their codecs, which keep message lists as
 * JSON files in one directory. Each test gets a fresh temporary directory that is deleted
 * afterwards. Both stores report notices through a lambda that collects them in logs, so tests can
 * check exactly which notices were written. The store calls are suspending and run under
 * runBlocking. The cases are round trips, caps on entry count and text length, telling an empty
 * text from a corrupt one, and setting bad files aside under a .bad name.
 */
package com.brivafen.child.ui.message

import com.brivafen.child.ui.english.AiChatHistoryCodec
import com.brivafen.child.ui.english.AiChatHistoryStore
import com.brivafen.child.ui.english.AiChatMessageUi
import com.brivafen.common.data.remote.dto.MessageDto
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the message cache and AI chat history files: codecs and the stores around them. */
class ChatCacheFilesTest {
    /**
     * JUnit makes a new instance for each test, so no test sees another test's files.
     */
    private val dir: File = Files.createTempDirectory("chat-cache").toFile()
    private val logs = mutableListOf<Pair<String, String>>()
    private val messageStore = MessageCacheStore(dir) { tag, detail -> logs += tag to detail }
    private val chatStore = AiChatHistoryStore(dir) { tag, detail -> logs += tag to detail }

    @After
    fun tearDown() { dir.deleteRecursively() }

    private fun msg(id: Long, body: String = "第${id}条", readAt: String? = null) =
        MessageDto(id, "p1", "parent", body, "2026-03-01T10:00:00Z", readAt)

    private fun chat(id: Long, content: String = "话$id", role: String = "user") = AiChatMessageUi(id, role, content, 1000L + id)

    @Test
    fun messageCacheRoundTripsSortedByIdWithTheLastCopyOfAnId() = runBlocking {
        // Ids 3, 1, 2, 1 are saved. The later copy of id 1, edited and read, wins, and load
        // returns the ids in ascending order.
        assertTrue(messageStore.save(listOf(msg(3), msg(1, readAt = null), msg(2), msg(1, "已改", "2026-03-01T11:00:00Z"))))
        val loaded = messageStore.load()
        assertEquals(listOf(msg(1, "已改", "2026-03-01T11:00:00Z"), msg(2), msg(3)), loaded.messages)
        assertNull(loaded.corruptReason)
        // A save that needs no trimming writes no notice.
        assertTrue(logs.isEmpty())
    }

    @Test
    fun messageCacheKeepsTheNewest200AndCutsBodiesAt500() = runBlocking {
        // Of 205 shuffled messages, the 200 highest ids, 6 to 205, survive and the 5 oldest are
        // dropped. The 600-character body of id 204 is cut to 500, so the notice counts 5 dropped
        // and 1 cut.
        val many = (1L..205L).map { if (it == 204L) msg(it, "长".repeat(600)) else msg(it) }
        messageStore.save(many.shuffled())
        val loaded = messageStore.load().messages
        assertEquals((6L..205L).toList(), loaded.map { it.id })
        assertEquals("长".repeat(500), loaded.single { it.id == 204L }.body)
        assertEquals(listOf("留言/缓存已按上限裁剪" to "保留=200条 丢弃最旧=5条 截断超长=1条"), logs)
    }

    @Test
    fun aiHistoryRoundTripsInOrderWithTheLocalGreeting() = runBlocking {
        // The local-only greeting with id 0 survives the round trip. Order stays as given, 9
        // before 4, and is not sorted by id as in the message cache.
        val greeting = AiChatMessageUi(0, "assistant", "嗨", 5L, localOnly = true)
        val talk = listOf(greeting, chat(9), chat(4, "回答\n\"引号\"", "assistant"))
        assertTrue(chatStore.save(talk))
        assertEquals(talk, chatStore.load().messages)
    }

    @Test
    fun aiHistoryKeepsTheNewest200AndCutsContentAt1000() = runBlocking {
        // Of 203 entries, ids 1 to 3 are dropped. The long content of id 1 goes with them, so only
        // id 200 is cut, to 1000 characters, and counted once.
        chatStore.save((1L..203L).map { if (it == 1L || it == 200L) chat(it, "字".repeat(1001)) else chat(it) })
        val loaded = chatStore.load().messages
        assertEquals((4L..203L).toList(), loaded.map { it.id })
        assertEquals(1000, loaded.single { it.id == 200L }.content.length)
        assertEquals(listOf("AI 对话/历史已按上限裁剪" to "保留=200条 丢弃最旧=3条 截断超长=1条"), logs)
    }

    @Test
    fun codecsTellAnEmptyFileFromACorruptOne() {
        // Blank text and an empty array both decode as Empty rather than Corrupt.
        for (empty in listOf("", "  \n", "[]")) {
            assertEquals(MessageCacheCodec.DecodeResult.Empty, MessageCacheCodec.decode(empty))
            assertEquals(AiChatHistoryCodec.DecodeResult.Empty, AiChatHistoryCodec.decode(empty))
        }
        // Corrupt cases are cut-off JSON, an object where an array belongs, a non-object element,
        // missing fields, trailing text and a string id.
        val corrupt = listOf(
            "[{\"id\":1,", "{\"messages\":[]}", "[1]", "[{\"id\":1}]", "[] trailing",
            "[{\"id\":\"x\",\"fromUid\":\"p\",\"fromRole\":\"parent\",\"body\":\"b\",\"createdAt\":\"t\",\"role\":\"user\",\"content\":\"c\"}]",
        )
        for (text in corrupt) {
            assertTrue(text, MessageCacheCodec.decode(text) is MessageCacheCodec.DecodeResult.Corrupt)
            assertTrue(text, AiChatHistoryCodec.decode(text) is AiChatHistoryCodec.DecodeResult.Corrupt)
        }
    }

    @Test
    fun storesSetACorruptOrOversizedFileAsideAndStartEmpty() = runBlocking {
        val messageFile = File(dir, MessageCacheStore.FILE_NAME)
        val chatFile = File(dir, AiChatHistoryStore.FILE_NAME)
        messageFile.writeText("[{\"id\":1")
        // About 1.2 million characters, which the chat store refuses with a reason that starts
        // with "文件过大".
        chatFile.writeText("[" + "1,".repeat(600_000) + "1]")
        val messages = messageStore.load()
        val chat = chatStore.load()
        assertTrue(messages.messages.isEmpty() && chat.messages.isEmpty())
        assertTrue(chat.corruptReason!!.startsWith("文件过大"))
        // The bad text moves unchanged to a .bad file, and the original file is removed.
        assertEquals("[{\"id\":1", File(dir, "messages_cache.json.bad").readText())
        assertEquals(File(dir, "messages_cache.json.bad"), messages.backupFile)
        assertEquals(File(dir, "ai_chat.json.bad"), chat.backupFile)
        assertFalse(messageFile.exists() || chatFile.exists())
        assertEquals(listOf("留言/缓存文件损坏，已忽略并备份", "AI 对话/历史文件损坏，已忽略并备份"), logs.map { it.first })
        // The next load finds no file: empty, not corrupt again.
        assertNull(messageStore.load().corruptReason)
        assertNull(chatStore.load().corruptReason)
    }
}
