package com.brivafen.child.ui.message

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brivafen.child.ChildTabPage
import com.brivafen.child.ChildEntryCard
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
fun MessageTabScreen(onOpenMessages: () -> Unit, onOpenAiChat: () -> Unit) {
    ChildTabPage(
        title = "消息",
        content = {
            ChildEntryCard(
                title = "给家长留言", subtitle = "想跟家长说句话？被锁住的时候也可以发，家长在家长端能看到。",
                cta = "打开留言", uberTask = true, onClick = onOpenMessages
            )
            Spacer(modifier = Modifier.height(SnDimen.space16))
            ChildEntryCard(
                title = "和小跟班聊天", subtitle = "学习上的问题、心里的事，都可以跟小跟班说。", cta = "开始聊天",
                uberTask = false, onClick = onOpenAiChat
            )
            Spacer(modifier = Modifier.height(SnDimen.space24))
            Text(
                text = "紧急电话在每个页面的右上角，随时可以打。", style = SnTypography.typography.bodySmall,
                color = SnColors.textSecondary
            )
        })
}
