package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

class ItemContentTypeLambda(
    private val contentType: (MessageDto) -> Any?,
    private val items: List<MessageDto>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
