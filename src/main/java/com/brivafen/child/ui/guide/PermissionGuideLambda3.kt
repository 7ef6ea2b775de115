package com.brivafen.child.ui.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
internal fun ColumnScope.PermissionGuideLambda3() {
    Text("开了还是没打勾？", color = SnColors.textPrimary, style = SnTypography.typography.titleSmall)
    Spacer(Modifier.height(SnDimen.space4))
    Text(
        "部分 ROM（华为/荣耀/小米）会延迟生效，返回本页或重开一次应用即可。" +
            "如果某一项在系统里根本找不到，请在系统设置的搜索框里按名字搜（无障碍里叫「我的时间」）。",
        color = SnColors.textSecondary, style = SnTypography.typography.bodySmall
    )
}
