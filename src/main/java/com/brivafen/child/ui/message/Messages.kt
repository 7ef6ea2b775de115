/*
 * Shared body length limit and a case-insensitive check for messages sent by the child.
 */
package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

const val MAX_BODY_CHARS = 500

val MessageDto.isFromChild: Boolean get() = fromRole.equals("child", ignoreCase = true)
