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
internal fun ColumnScope.PermissionGuideLambda1() {
    Text("给孩子手机开这几项权限", color = SnColors.textPrimary, style = SnTypography.typography.titleMedium)
    Spacer(Modifier.height(SnDimen.space4))
    // Tells the parent these are system permissions that the app cannot grant itself. Text shows
    // the ** marks literally.
    Text(
        "这些是**孩子这台手机**上的系统权限，只有家长能手动打开" +
            "（应用没有权限自己开，系统也不允许）。点每一项直达系统页面，开好返回来自动打勾；" +
            "没打勾就点「我已开启，重新检测」。",
        color = SnColors.textSecondary, style = SnTypography.typography.bodySmall
    )
}
