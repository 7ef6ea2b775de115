/*
 * Defines the app's comic-style Compose buttons. SnPrimaryButton and SnSecondaryButton both
 * delegate to ComicButton. The two small variants delegate to ComicSmallButton, and
 * SnOutlineButton rebuilds the same panel layout without a loading state. In ComicButton and
 * SnOutlineButton, a press flows from a remembered MutableInteractionSource into collected pressed
 * state, then into an animated offset that slides the card over a fixed shadow panel. SnTextButton
 * is a thin wrapper over Material's TextButton.
 */
package com.brivafen.common.ui.component

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * The comic button system. A press is a hard 2dp shift of the card over its offset panel;
 * no elastic spring, no bounce, no ripple.
 */

private const val PRESS_SHIFT_DP = 2

/**
 * Colors are picked in two `when` blocks that test `!enabled` before `primary`, so a disabled
 * button never shows the full primary colors. For example, a disabled primary gets ink at 35%
 * alpha with paper text at 60%. Loading only blocks clicks; it keeps the enabled colors.
 */
@Composable
private fun ComicButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    primary: Boolean,
) {
    // One remembered source is handed to `clickable` and also read here. If `clickable` had its
    // own source, `isPressed` would never turn true and the card would never move.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The target is 2dp when pressed and enabled, otherwise 0dp, reached with a 90 ms tween. While
    // loading, `clickable` is disabled, so no press is reported and the shift stays at 0.
    val shift by animateDpAsState(
        targetValue = if (isPressed && enabled) PRESS_SHIFT_DP.dp else 0.dp,
        animationSpec = tween(durationMillis = 90),
        label = "comicPressShift",
    )
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.99f else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "comicPressScale",
    )

    val shape = RoundedCornerShape(SnDimen.radiusButton)
    // Fill choices: a disabled secondary button gets the wash color, an enabled primary gets ink,
    // and any other enabled button gets the card background.
    val fill = when {
        !enabled -> if (primary) SnColors.ink.copy(alpha = 0.35f) else SnColors.wash
        primary -> SnColors.ink
        else -> SnColors.cardBackground
    }
    val contentColor = when {
        !enabled -> if (primary) SnColors.paper.copy(alpha = 0.6f) else SnColors.textDisabled
        primary -> SnColors.paper
        else -> SnColors.ink
    }

    // The outer Box fixes the height. The shadow panel fills it, shifted by panelOffset, and the
    // card is drawn after it so it sits on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(SnDimen.buttonHeight),
    ) {
        // Static offset-panel shadow block behind the card.
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(x = SnDimen.panelOffset, y = SnDimen.panelOffset)
                .clip(shape)
                .background(
                    if (enabled) SnColors.panelShadow
                    else SnColors.textDisabled.copy(alpha = 0.3f)
                ),
        )
        // `offset` comes before `clip`, `background`, `border` and `clickable`, so the fill, the
        // outline and the touch area all move together with the shift in both x and y.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(SnDimen.buttonHeight)
                .offset(x = shift, y = shift)
                .clip(shape)
                .background(fill)
                .border(
                    width = SnDimen.borderWidth,
                    color = if (enabled) SnColors.panelBorder else SnColors.textDisabled,
                    shape = shape,
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, // the offset shift is the feedback
                    enabled = enabled && !loading,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // While loading, a spinner the size of iconMedium replaces the label and is drawn in
            // the same content color.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(SnDimen.iconMedium),
                    strokeWidth = 2.dp,
                    color = contentColor,
                )
            } else {
                Text(text = text, style = SnTypography.typography.labelLarge, color = contentColor, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * A filled ink button with paper-colored text and the offset-panel press effect.
 */
@Composable
fun SnPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = ComicButton(text, onClick, modifier, enabled, loading, primary = true)

/**
 * A button with a card-colored fill and ink text, using the same panel layout and press effect as
 * the primary button.
 */
@Composable
fun SnSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = ComicButton(text, onClick, modifier, enabled, loading, primary = false)

/**
 * Delegates to Material's TextButton, which keeps its default indication. The color is passed
 * straight to Text, so the label keeps that color whether or not the button is enabled.
 */
@Composable
fun SnTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = SnColors.textSecondary,
    enabled: Boolean = true,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text = text, style = SnTypography.typography.labelLarge, color = color)
    }
}

/**
 * Has no shadow panel and no press motion. The height is minTouchTarget, and the width comes from
 * the label plus 16dp of horizontal padding, since no width is forced.
 */
@Composable
private fun ComicSmallButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    highlighted: Boolean,
) {
    // Uses the badge radius rather than the button radius, so the small buttons get their own
    // corner rounding.
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    Box(
        modifier = modifier
            .height(SnDimen.minTouchTarget)
            .clip(shape)
            .background(
                when {
                    // The disabled test comes first, so a disabled highlighted button shows wash
                    // rather than soft water blue.
                    !enabled -> SnColors.wash
                    highlighted -> SnColors.softWaterBlue
                    else -> SnColors.cardBackground
                }
            )
            .border(
                width = SnDimen.borderWidth,
                color = if (enabled) SnColors.panelBorder else SnColors.textDisabled,
                shape = shape,
            )
            .clickable(interactionSource = remember { MutableInteractionSource() },
                indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = SnDimen.space16),
        contentAlignment = Alignment.Center,
    ) {
        // Uses labelMedium, one step smaller than the large buttons, and turns to textDisabled
        // when disabled.
        Text(
            text = text,
            style = SnTypography.typography.labelMedium,
            color = if (enabled) SnColors.ink else SnColors.textDisabled,
        )
    }
}

/**
 * Passes `highlighted = true`, so when enabled the fill is softWaterBlue.
 */
@Composable
fun SnSmallSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = ComicSmallButton(text, onClick, modifier, enabled, highlighted = true)

/** Compact outlined comic button. */
@Composable
fun SnSmallOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = ComicSmallButton(text, onClick, modifier, enabled, highlighted = false)

/** Outlined comic button (light card fill, dark border). */
@Composable
fun SnOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Reproduces ComicButton's panel and shift with a fixed cardBackground fill. There is no
    // loading parameter, so only `enabled` controls the clicks.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(SnDimen.radiusButton)
    // The press shift follows the same rule as ComicButton: 2dp when pressed and enabled,
    // otherwise 0dp, over a 90 ms tween.
    val shift by animateDpAsState(
        targetValue = if (isPressed && enabled) PRESS_SHIFT_DP.dp else 0.dp,
        animationSpec = tween(durationMillis = 90),
        label = "outlinePressShift",
    )
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.99f else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "outlinePressScale",
    )
    // The outer Box fixes the size. The panel behind it is drawn first so the card covers it.
    Box(modifier = modifier.fillMaxWidth().height(SnDimen.buttonHeight)) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(x = SnDimen.panelOffset, y = SnDimen.panelOffset)
                .clip(shape)
                .background(
                    if (enabled) SnColors.panelShadow
                    else SnColors.textDisabled.copy(alpha = 0.3f)
                ),
        )
        // Only the border color changes with `enabled`; the card fill stays cardBackground either
        // way.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(SnDimen.buttonHeight)
                .offset(x = shift, y = shift)
                .clip(shape)
                .background(SnColors.cardBackground)
                .border(
                    width = SnDimen.borderWidth,
                    color = if (enabled) SnColors.panelBorder else SnColors.textDisabled,
                    shape = shape,
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label is centered and switches from ink to textDisabled when the button is
            // disabled.
            Text(
                text = text,
                style = SnTypography.typography.labelLarge,
                color = if (enabled) SnColors.ink else SnColors.textDisabled,
                textAlign = TextAlign.Center,
            )
        }
    }
}
