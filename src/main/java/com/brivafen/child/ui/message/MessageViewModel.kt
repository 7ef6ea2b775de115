package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

const val MAX_BODY_CHARS = 500

private fun MessageDto.isFromChildRaw(): Boolean = fromRole.equals("child", ignoreCase = true)

val MessageDto.isFromChild: Boolean get() = isFromChildRaw()
