/*
 * Compose building blocks for child mode: a bottom navigation bar over the ChildTab entries, a
 * page scaffold with a fixed header above a scrolling body, an entry card, and a helper that opens
 * the dialer. ChildTabPage places ChildTabHeader above the content, and the header's emergency
 * button calls openEmergencyDialer with the current composition's context. The bar keeps no
 * selection state of its own: it draws whichever tab the caller passes in and reports taps through
 * onSelect. The status tab's badge reads GuardianState.updateAvailable each time the icon
 * recomposes.
 */
package com.brivafen.child

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.GuardianState
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSmallSecondaryButton
import com.brivafen.common.ui.component.snHatch
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * 儿童模式底部标签栏，每个 ChildTab 一个标签。
 */
@Composable
fun ChildBottomBar(selected: ChildTab, onSelect: (ChildTab) -> Unit) {
    // drawBehind paints before the items, in the bar's measured size, so the strip spans the full
    // width at y=0. Its height is borderWidth converted to pixels, so 1dp at density 2.75 would
    // give a 2.75px strip.
    NavigationBar(
        modifier = Modifier.drawBehind {
            // 顶部镜框线。
            val borderPx = SnDimen.borderWidth.toPx()
            drawRect(
                color = SnColors.panelBorder,
                topLeft = Offset(0f, 0f),
                size = Size(size.width, borderPx),
            )
        },
        containerColor = SnColors.snoopyWhite,
        tonalElevation = 0.dp,
    ) {
        // Tabs follow the enum's declaration order, so adding a ChildTab entry adds a tab with no
        // other change here. Each tab's icon and label come from its own icon and label
        // properties.
        ChildTab.entries.forEach { tab ->
            val isSelected = selected == tab
            // Selected tabs show a paper-coloured icon on an ink indicator pill, while unselected
            // icon and text share textDisabled.
            NavigationBarItem(
                selected = isSelected,
                onClick = { onSelect(tab) },
                icon = { tabIcon(tab, isSelected) },
                label = { tabLabel(tab) },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = SnColors.paper,
                    selectedTextColor = SnColors.ink,
                    indicatorColor = SnColors.ink,
                    unselectedIconColor = SnColors.textDisabled,
                    unselectedTextColor = SnColors.textDisabled,
                ),
            )
        }
    }
}

@Composable
private fun tabIcon(tab: ChildTab, selected: Boolean) {
    // 有新版本时，「状态」标签在未选中时亮一个小圆点。
    BadgedBox(badge = { if (!selected && tab == ChildTab.STATUS && GuardianState.updateAvailable) Badge() }) {
        // The icon has no content description because alwaysShowLabel keeps the text label visible
        // beside it.
        Icon(imageVector = tab.icon, contentDescription = null)
    }
}

@Composable
private fun tabLabel(tab: ChildTab) {
    Text(text = tab.label, style = SnTypography.typography.labelMedium)
}

/**
 * 通用页面容器：背景渐变 + 头部标题行（可选小狗 sticker + 紧急电话按钮）+
 * 可滚动内容区。
 */
@Composable
fun ChildTabPage(
    title: String,
    modifier: Modifier = Modifier,
    showMascot: Boolean = false,
    backgroundBrush: Brush = Brush.verticalGradient(
        listOf(SnColors.snoopyWhite, SnColors.backgroundGradientStart)
    ),
    backgroundHatch: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // statusBarsPadding comes after background and the optional hatch, so the gradient and hatch
    // still reach under the status bar while the header starts below it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundBrush)
            .then(if (backgroundHatch) Modifier.snHatch(lineAlpha = 0.10f) else Modifier)
            // 内容根加 statusBarsPadding，避开状态栏。
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildTabHeader(title = title, showMascot = showMascot)
        // weight(1f) gives the body all height left over after the header, so only the body
        // scrolls and the header stays put. The padding comes after verticalScroll, so it sits
        // inside the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = SnDimen.pageHorizontal,
                    vertical = SnDimen.space16,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

@Composable
private fun ChildTabHeader(title: String, showMascot: Boolean) {
    // The context is read during composition and captured by the click lambda, because
    // LocalContext cannot be read inside onClick.
    val context = LocalContext.current
    // drawBehind sits before the horizontal padding, so the bottom line spans the full row width.
    // Its top edge is at height minus borderPx, so a 56px row with a 2px border draws from y=54 to
    // y=56.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SnDimen.topBarHeight)
            .drawBehind {
                // 底部镜框线。
                val borderPx = SnDimen.borderWidth.toPx()
                drawRect(
                    color = SnColors.panelBorder,
                    topLeft = Offset(0f, size.height - borderPx),
                    size = Size(size.width, borderPx),
                )
            }
            .padding(horizontal = SnDimen.pageHorizontal),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The mascot and its spacer appear together, so the title has no leading gap when
        // showMascot is false.
        if (showMascot) {
            SnDog(size = SnDimen.iconLarge)
            Spacer(Modifier.width(SnDimen.space8))
        }
        Text(
            text = title,
            style = SnTypography.typography.titleLarge,
            color = SnColors.textPrimary,
        )
        // The weighted spacer takes all the free width and pushes the emergency button to the
        // row's end.
        Spacer(Modifier.weight(1f))
        SnSmallSecondaryButton(
            text = "紧急电话",
            onClick = { openEmergencyDialer(context) },
        )
    }
}

/**
 * 通用入口卡：标题 + 描述 + 主要或次要按钮。
 */
@Composable
fun ChildEntryCard(
    title: String,
    body: String,
    actionText: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SnCard(modifier = modifier) {
        Text(
            text = title,
            style = SnTypography.typography.titleLarge,
            color = SnColors.textPrimary,
        )
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            text = body,
            style = SnTypography.typography.bodyMedium,
            color = SnColors.textSecondary,
        )
        Spacer(Modifier.height(SnDimen.space12))
        // primary changes only the button style; both branches use the same text and click
        // handler.
        if (primary) {
            SnPrimaryButton(text = actionText, onClick = onClick)
        } else {
            SnSecondaryButton(text = actionText, onClick = onClick)
        }
    }
}

/**
 * An empty tel: URI opens the dialer with no number filled in. ACTION_DIAL only shows the dialer
 * and needs no call permission. FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is
 * not an Activity. Any throw, such as no app handling ACTION_DIAL, goes to Diagnostics.swallowed,
 * and the function returns normally either way.
 */
fun openEmergencyDialer(context: Context) {
    // 打开系统拨号盘（不预置号码、不自动拨出）。
    // 抛异常时记录诊断，不裸吞。
    runCatching {
        val intent = Intent(
            Intent.ACTION_DIAL,
            Uri.parse("tel:"),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
    }.onFailure { Diagnostics.swallowed("紧急电话/打开拨号盘（已兜住）", it) }
}
