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
internal fun ColumnScope.PermissionGuideLambda2() {
    Text("全部已开启", color = SnColors.textPrimary, style = SnTypography.typography.titleSmall)
    Spacer(Modifier.height(SnDimen.space4))
    Text("这台手机的守护能力已经完整：会计时、会拦截、会被系统保活。", color = SnColors.textSecondary, style = SnTypography.typography.bodySmall)
}
