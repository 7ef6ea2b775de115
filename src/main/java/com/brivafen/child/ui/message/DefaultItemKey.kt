package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

class DefaultItemKey : Function1<MessageDto, Nothing?> {
    override fun invoke(item: MessageDto): Nothing? = null
}
