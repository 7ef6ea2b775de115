package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

class ItemKeyLambda(
    private val key: (MessageDto) -> Any,
    private val items: List<MessageDto>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
