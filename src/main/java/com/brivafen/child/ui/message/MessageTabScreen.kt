/*
 * Builds the child-side message tab: a titled page with a highlighted card for leaving the parent
 * a message, a second card for chatting, and a closing note about the emergency call. The screen
 * holds no state, and each callback is handed unchanged to one card's onClick.
 */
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
fun MessageTabScreen(onOpenMessages: () -> Unit, onOpenChat: () -> Unit) {
    // Content order sets the layout: the primary message card first, then the chat card, with a
    // wider gap before the small secondary-colour hint.
    ChildTabPage(
        title = "消息",
        content = {
            ChildEntryCard(
                title = "给家长留言", body = "想跟家长说句话？被锁住的时候也可以发，家长在家长端能看到。",
                actionText = "打开留言", primary = true, onClick = onOpenMessages
            )
            Spacer(modifier = Modifier.height(SnDimen.space16))
            ChildEntryCard(
                title = "和小跟班聊天", body = "学习上的问题、心里的事，都可以跟小跟班说。", actionText = "开始聊天",
                primary = false, onClick = onOpenChat
            )
            Spacer(modifier = Modifier.height(SnDimen.space24))
            Text(
                text = "紧急电话在每个页面的右上角，随时可以打。", style = SnTypography.typography.bodySmall,
                color = SnColors.textSecondary
            )
        })
}
