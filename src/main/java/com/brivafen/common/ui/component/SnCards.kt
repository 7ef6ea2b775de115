/*
 * Two card containers for Compose screens. SnCard stacks an offset shadow panel under a clipped,
 * bordered content column, both inside one Box. SnSoftCard is a single tinted, padded column with
 * no border or shadow.
 */
package com.brivafen.common.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen

/**
 * 漫画卡片：硬墨描边 + 扁平落影面板，内容纵向排列。
 * 传入 [onClick] 时整张卡片可点。
 */
@Composable
fun SnCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    // The shadow Box comes first, so it is drawn underneath; offset moves only where it draws, so
    // the card's measured size ignores it and it spills panelOffset past the card's edge.
    Box(modifier = modifier.fillMaxWidth()) {
        // 落影面板：跟随卡片尺寸，只偏移绘制位置。
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(x = SnDimen.panelOffset, y = SnDimen.panelOffset)
                .clip(shape)
                .background(SnColors.panelShadow),
        )
        // Modifier order matters. clip before background and border rounds the fill and outline.
        // clickable after clip keeps the ripple inside the shape. padding comes last, so the whole
        // card, padding included, takes clicks.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(SnColors.cardBackground)
                .border(width = SnDimen.borderWidth, color = SnColors.panelBorder, shape = shape)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(SnDimen.cardPadding),
            content = content,
        )
    }
}

/** 淡底卡片：无描边无落影，用于提示条与次要信息。 */
@Composable
fun SnSoftCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip before background rounds the tint, and padding after it lets the tint cover the padding
    // too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SnDimen.radiusCard))
            .background(SnColors.wash)
            .padding(SnDimen.space12),
        content = content,
    )
}
