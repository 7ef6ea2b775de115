/*
 * Three composables draw full-width, centred placeholder states for loading, empty and error
 * screens. Each builds a padded column with an SnDog illustration, a gap, then text. The empty
 * view adds an optional subtitle and button, and the error view adds an optional retry button.
 * They share no state, so callers choose which one to show.
 */
package com.brivafen.common.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * 统一的状态视图 —— 加载、空、错误。
 */

@Composable
fun SnLoadingView(
    message: String = "加载中…",
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then full width and the inner padding, so padding a
    // caller adds sits outside the 24-step padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(SnDimen.space24),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The dog sizes step down from loading (168) to empty (156) to error (132).
        SnDog(size = 168.dp)
        Spacer(Modifier.height(SnDimen.space16))
        Text(
            text = message,
            style = SnTypography.typography.bodyMedium,
            color = SnColors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The title is always shown. The subtitle and the button each appear only when their arguments are
 * given.
 */
@Composable
fun SnEmptyView(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(SnDimen.space24),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        SnDog(size = 156.dp)
        Spacer(Modifier.height(SnDimen.space16))
        Text(
            text = title,
            style = SnTypography.typography.titleSmall,
            color = SnColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        // A null subtitle skips both the spacer and the text, so no stray gap is left. An empty
        // string still adds the spacer.
        if (subtitle != null) {
            Spacer(Modifier.height(SnDimen.space4))
            Text(
                text = subtitle,
                style = SnTypography.typography.bodySmall,
                color = SnColors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
        // 只有文案和回调都提供时才显示操作按钮
        if (actionText != null && onAction != null) {
            Spacer(Modifier.height(SnDimen.space20))
            // The 0.6 fraction is measured against the column's width after padding.
            SnSecondaryButton(
                text = actionText,
                onClick = onAction,
                modifier = Modifier.fillMaxWidth(0.6f),
            )
        }
    }
}

@Composable
fun SnErrorView(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(SnDimen.space24),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // 错误状态使用变暗的小狗
        SnDog(size = 132.dp, dimmed = true)
        Spacer(Modifier.height(SnDimen.space16))
        Text(
            text = message,
            style = SnTypography.typography.bodyMedium,
            color = SnColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        // With no callback the view shows only the dog and the message. The button label is fixed
        // and cannot be changed by callers.
        if (onRetry != null) {
            Spacer(Modifier.height(SnDimen.space20))
            // At half width, this button is narrower than the empty view's 0.6 button.
            SnSecondaryButton(
                text = "重试",
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(0.5f),
            )
        }
    }
}
