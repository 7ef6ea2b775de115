package com.brivafen.child.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brivafen.common.data.remote.dto.MessageDto

class MessageItemContent(
    private val items: List<MessageDto>,
    private val state: ChildMessageUiState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val dto = items[index]
        // Parent messages not yet read and newer than the last read marker
        val mine = !dto.isFromChild && dto.readAt == null && dto.id > state.readUpToId
        MessageBubble(dto, mine)
    }
}
