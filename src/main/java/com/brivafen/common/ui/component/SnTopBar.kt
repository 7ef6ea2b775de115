/*
 * Top bar for secondary screens, built from a plain Row rather than Material's TopAppBar. It is a
 * fixed-height row holding an optional back button, the title and the caller's actions, with a
 * divider below. SnTopBarAction is the icon button used for back and available for the actions
 * slot.
 */
package com.brivafen.common.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * 二级页顶栏：返回键（onBack 为空时不显示）+ 标题 + 右侧操作区，底部一条镜框线。
 */
@Composable
fun SnTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // statusBarsPadding adds the status-bar inset above the row, so the bar starts below the
    // system status bar.
    Column(modifier = modifier.fillMaxWidth().statusBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(SnDimen.topBarHeight)
                .padding(horizontal = SnDimen.space4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                SnTopBarAction(onClick = onBack, contentDescription = "返回", icon = Icons.AutoMirrored.Filled.ArrowBack)
            } else {
                // With no back button the spacer keeps the title away from the screen edge.
                Spacer(Modifier.width(SnDimen.space16))
            }
            // weight(1f) gives the title all the width the back button and actions leave, so
            // actions stay at the end and a long title is cut with an ellipsis on one line.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = SnTypography.typography.titleLarge,
                color = SnColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            actions()
        }
        HorizontalDivider(thickness = SnDimen.borderWidth, color = SnColors.panelBorder)
    }
}

/** 顶栏图标按钮，满足 48dp 触达。 */
@Composable
fun SnTopBarAction(
    onClick: () -> Unit,
    contentDescription: String,
    icon: ImageVector,
) {
    // The tap area is sized by minTouchTarget, apart from the drawn icon, which is iconMedium.
    IconButton(onClick = onClick, modifier = Modifier.size(SnDimen.minTouchTarget)) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = SnColors.ink,
            modifier = Modifier.size(SnDimen.iconMedium),
        )
    }
}
