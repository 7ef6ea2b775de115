/*
 * Keeps one Socket.IO connection to the server address held by TokenStore, authenticates it with
 * the stored token on connect, and turns each server event into an emission on a matching
 * SharedFlow. Payloads come from the event's first argument as a JSONObject and are parsed with
 * Gson; anything that is not a JSONObject is ignored, and a parse failure is logged and dropped.
 * The connected flow becomes true only when the server answers "authenticated". Both connect and
 * disconnect remove the old socket's listeners before closing it, so a replaced socket stops
 * feeding the flows.
 */
package com.brivafen.common.data.remote

import android.util.Log
import com.google.gson.Gson
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.dto.BonusTimeEvent
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.PolicyDto
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/**
 * Socket.IO 连接管理，监听策略更新和通知事件。
 */
class SocketManager(
    private val tokenStore: TokenStore,
) {
    /**
     * Volatile so that a socket written by connect or disconnect is seen by other threads that
     * read it.
     */
    @Volatile
    private var socket: Socket? = null
    private val gson = Gson()

    /**
     * These flows have no replay, so a collector that subscribes after an event misses it; tryEmit
     * returns false and drops the value when a slow collector leaves the extra buffer full.
     */
    private val _connected = MutableSharedFlow<Boolean>(extraBufferCapacity = 4)
    val connected: SharedFlow<Boolean> = _connected

    private val _policyUpdates = MutableSharedFlow<PolicyDto>(extraBufferCapacity = 8)
    val policyUpdates: SharedFlow<PolicyDto> = _policyUpdates

    private val _bonusEvents = MutableSharedFlow<BonusTimeEvent>(extraBufferCapacity = 8)
    val bonusEvents: SharedFlow<BonusTimeEvent> = _bonusEvents

    private val _penaltyEvents = MutableSharedFlow<BonusTimeEvent>(extraBufferCapacity = 8)
    val penaltyEvents: SharedFlow<BonusTimeEvent> = _penaltyEvents

    private val _notifications = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val notifications: SharedFlow<String> = _notifications

    // 家长解除守护，撤销卸载封锁
    private val _guardReleased = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val guardReleased: SharedFlow<Unit> = _guardReleased

    // 家长恢复守护，重新武装守护
    private val _guardResumed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val guardResumed: SharedFlow<Unit> = _guardResumed

    // 新消息事件
    private val _messageEvents = MutableSharedFlow<MessageDto>(extraBufferCapacity = 16)
    val messageEvents: SharedFlow<MessageDto> = _messageEvents

    // 暂停状态变化（暂停/恢复）
    private val _pauseChanges = MutableSharedFlow<PauseStateDto>(extraBufferCapacity = 4)
    val pauseChanges: SharedFlow<PauseStateDto> = _pauseChanges

    fun connect() {
        // A live connection is kept as is; otherwise any stale socket is detached and closed
        // before a new one is built.
        if (socket?.connected() == true) return
        socket?.off()
        socket?.disconnect()
        val baseUrl = tokenStore.currentBaseUrl().removeSuffix("/")
        try {
            // Force-new gives this socket its own Manager rather than a cached one for the same
            // URL, and reconnection lets the client retry on its own after a drop.
            val opts = IO.Options.builder()
                .setReconnection(true)
                .setForceNew(true)
                .build()
            val s = IO.socket(URI.create(baseUrl), opts)
            // This runs again after every automatic reconnect, re-sending whatever token is
            // current at that moment; a null token becomes an empty string and the emit still
            // happens.
            s.on("connect") {
                val token = tokenStore.currentToken() ?: ""
                s.emit("authenticate", JSONObject().put("token", token))
            }
            s.on("disconnect") { _connected.tryEmit(false) }
            s.on("authenticated") { _connected.tryEmit(true) }
            s.on("auth_error") { args ->
                Log.w(TAG, "认证失败: ${args.firstOrNull()}")
                _connected.tryEmit(false)
            }
            s.on("policy_update") { args ->
                val json = args.firstOrNull() as? JSONObject ?: return@on
                runCatching { gson.fromJson(json.toString(), PolicyDto::class.java) }
                    .onSuccess { _policyUpdates.tryEmit(it) }
                    .onFailure { Log.w(TAG, "解析 policy_update 失败", it) }
            }
            s.on("bonus_time_added") { args ->
                val json = args.firstOrNull() as? JSONObject ?: return@on
                runCatching { gson.fromJson(json.toString(), BonusTimeEvent::class.java) }
                    .onSuccess { _bonusEvents.tryEmit(it) }
                    .onFailure { Log.w(TAG, "解析 bonus_time_added 失败", it) }
            }
            s.on("penalty_time_added") { args ->
                val json = args.firstOrNull() as? JSONObject ?: return@on
                runCatching { gson.fromJson(json.toString(), BonusTimeEvent::class.java) }
                    .onSuccess { _penaltyEvents.tryEmit(it) }
                    .onFailure { Log.w(TAG, "解析 penalty_time_added 失败", it) }
            }
            // Unlike the other events, the payload is passed on as its raw JSON text, without
            // parsing.
            s.on("notification") { args ->
                (args.firstOrNull() as? JSONObject)?.let { _notifications.tryEmit(it.toString()) }
            }
            // Guard events carry no payload; only their arrival matters.
            s.on("guard_released") {
                Log.e(TAG, "收到家长解除守护指令，将撤销卸载封锁")
                _guardReleased.tryEmit(Unit)
            }
            s.on("guard_resumed") {
                Log.e(TAG, "收到家长恢复守护指令，将重新武装守护")
                _guardResumed.tryEmit(Unit)
            }
            s.on("message_new") { args ->
                val json = args.firstOrNull() as? JSONObject ?: return@on
                runCatching { gson.fromJson(json.toString(), MessageDto::class.java) }
                    .onSuccess { _messageEvents.tryEmit(it) }
                    .onFailure { Log.w(TAG, "解析 message_new 失败", it) }
            }
            s.on("pause_changed") { args ->
                val json = args.firstOrNull() as? JSONObject ?: return@on
                runCatching { gson.fromJson(json.toString(), PauseStateDto::class.java) }
                    .onSuccess { _pauseChanges.tryEmit(it) }
                    .onFailure { Log.w(TAG, "解析 pause_changed 失败", it) }
            }
            // The socket field is assigned only if building and connecting succeed; if URI.create
            // or IO.socket throws, the catch logs it and the field keeps its previous value.
            s.connect()
            socket = s
        } catch (e: Exception) {
            Log.e(TAG, "Socket 连接失败", e)
        }
    }

    fun disconnect() {
        socket?.off()
        socket?.disconnect()
        socket = null
        // The listeners are removed before disconnecting, so the socket's own "disconnect" handler
        // no longer fires; false is therefore emitted here directly.
        _connected.tryEmit(false)
    }

    companion object {
        private const val TAG = "SocketManager"
    }
}
