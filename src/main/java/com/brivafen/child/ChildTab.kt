package com.brivafen.child

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class ChildTab(val route: String, val label: String, val icon: ImageVector) {
    HOME(ChildRoutes.LOCK, "首页", Icons.Filled.Home),
    STUDY(ChildRoutes.STUDY, "学习", Icons.Filled.School),
    INBOX(ChildRoutes.INBOX, "消息", Icons.AutoMirrored.Filled.Chat),
    STATUS(ChildRoutes.STATUS, "状态", Icons.Filled.Settings);

    companion object {
        /**
         * Null, or any route outside the four tabs such as ENGLISH or GUIDE, gives null.
         */
        fun fromRoute(route: String?): ChildTab? = entries.firstOrNull { it.route == route }
    }
}
