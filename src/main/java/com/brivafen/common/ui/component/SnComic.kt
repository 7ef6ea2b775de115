/*
 * Draws comic-style decorations in Compose from plain shapes, plus a wrapper around a dog
 * drawable. Most pieces fill the available width at a fixed height and compute their geometry from
 * the canvas size in pixels at draw time, so they adapt to layout without holding any state.
 * Colours and spacing default to SnColors and SnDimen. The fixed figures place every point as a
 * fraction of one reference length, so they scale together. The image wrapper dims through a
 * graphics-layer alpha and can add a rounded, bordered card.
 */
package com.brivafen.common.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivafen.common.R
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen

// ─── 漫画质感装饰层 ───────────────────────────────────────────────────────────
//   以 Canvas 绘制的纯色装饰，另含小狗插画包装 `SnDog(...)`。

/** 半调网点：交错排列的墨点带，模拟印刷网点。 */
@Composable
fun SnHalftoneBand(
    modifier: Modifier = Modifier,
    height: Dp = 8.dp,
    color: Color = SnColors.halftone,
    step: Dp = SnDimen.halftoneStep,
    dotSize: Dp = SnDimen.halftoneDot,
) {
    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        val dot = dotSize.toPx()
        // The step is clamped to at least 2 px because both loops advance only by s; a zero or
        // negative step would never end them.
        val s = step.toPx().coerceAtLeast(2f)
        var y = dot
        var row = 0
        // Rows go one step past the bottom edge so dots are placed right up to the border. For
        // example, with dot 2, s 6 and height 20, rows land at y 2, 8, 14 and 20.
        while (y < size.height + s) {
            // 交错排列，更像印刷半调
            val offset = if (row % 2 == 0) 0f else s / 2f
            var x = dot + offset
            while (x < size.width + s) {
                drawCircle(color = color, radius = dot, center = Offset(x, y))
                x += s
            }
            y += s
            row++
        }
    }
}

/** 斜线剖面纹：在内容背后绘制斜线，用作背景衬底。 */
fun Modifier.snHatch(
    lineColor: Color = SnColors.ink,
    lineAlpha: Float = 0.14f,
    step: Dp = 10.dp,
    strokeWidth: Float = 2f,
): Modifier = this.drawBehind {
    val c = lineColor.copy(alpha = lineAlpha)
    // A minimum of 4 px keeps the loop finite for a zero or negative step.
    val s = step.toPx().coerceAtLeast(4f)
    // Each line rises by the full height over an equal horizontal run, at 45 degrees. Starting at
    // minus the height lets the first line pass through the top-left corner, so the left triangle
    // is covered too.
    var x = -size.height
    while (x < size.width) {
        drawLine(
            color = c,
            start = Offset(x, size.height),
            end = Offset(x + size.height, 0f),
            strokeWidth = strokeWidth,
        )
        x += s
    }
}

/**
 * 骨头分隔：用哑铃形黑骨替代普通分割线。
 * [width] 指骨身中段长度。
 */
@Composable
fun SnBoneDivider(
    modifier: Modifier = Modifier,
    color: Color = SnColors.ink,
    width: Dp = 56.dp,
    overlap: Dp = 2.dp,
) {
    Canvas(modifier = modifier.fillMaxWidth().height(14.dp)) {
        val h = size.height
        // The shaft length is clamped to the canvas width so a narrow slot cannot push the knobs
        // outside it.
        val barW = width.toPx().coerceAtMost(size.width)
        val cx = size.width / 2f
        val left = cx - barW / 2f
        val right = cx + barW / 2f
        // With a 28 px canvas, the knob radius is 7.28, the shaft top is 9.52 and its thickness is
        // 8.96. The shaft itself is inset 0.22h from each end.
        val knob = h * 0.26f          // 骨头球半径
        val barTop = h * 0.34f
        val barH = h * 0.66f - barTop // 骨身粗细

        // 骨身（中段长方形）
        drawRect(
            color = color,
            topLeft = Offset(left + h * 0.22f, barTop),
            size = Size(barW - h * 0.44f, barH),
        )
        // 两侧各两颗"结节"（骨头球）
        fun knotPair(ix: Float) {
            // The knobs straddle the shaft's middle at half the height, offset by 0.85 of a radius
            // so the two circles overlap. The top circle's upper edge lands near 0.019h, still
            // inside the canvas.
            val cyTop = barTop + barH / 2f
            val off = knob * 0.85f
            drawCircle(color = color, radius = knob, center = Offset(ix, cyTop - off))
            drawCircle(color = color, radius = knob, center = Offset(ix, cyTop + off))
        }
        // Each pair is centred one radius in from its end, so the outer edges of the knobs line up
        // with left and right.
        knotPair(left + knob)
        knotPair(right - knob)
        // 点缀：在骨身上挖两个"洞"增加骨头细节
        drawRect(
            color = SnColors.cardBackground,
            topLeft = Offset(left + knob * 1.1f, barTop - overlap.toPx()),
            size = Size(knob * 0.9f, barH + overlap.toPx() * 2f),
        )
        // The two notches are mirror images, spanning 1.1 to 2 radii in from each end. They extend
        // by the overlap above and below the shaft, and they only read as holes on a
        // cardBackground surface.
        drawRect(
            color = SnColors.cardBackground,
            topLeft = Offset(right - knob * 2f, barTop - overlap.toPx()),
            size = Size(knob * 0.9f, barH + overlap.toPx() * 2f),
        )
    }
}

/**
 * 狗屋：简笔图形。
 * 描边屋顶 + 方墙 + 圆形门洞，统一线宽。
 */
@Composable
fun SnDoghouse(
    modifier: Modifier = Modifier,
    color: Color = SnColors.ink,
    height: Dp = 64.dp,
    strokeWidth: Dp = 3.dp,
) {
    Canvas(modifier = modifier.height(height).fillMaxWidth()) {
        // The house is a square whose side is the requested height, capped by the width and
        // centred horizontally.
        val houseSize = height.toPx().coerceAtMost(size.width)
        val left = (size.width - houseSize) / 2f
        val top = 0f
        val stroke = strokeWidth.toPx()

        // 屋顶（三角形）
        val roof = Path().apply {
            // The eaves reach 0.04 to 0.96 of the side while the walls span 0.14 to 0.86, so the
            // roof overhangs.
            moveTo(left + houseSize * 0.5f, top)
            lineTo(left + houseSize * 0.96f, top + houseSize * 0.34f)
            lineTo(left + houseSize * 0.04f, top + houseSize * 0.34f)
            close()
        }
        // 墙（矩形）
        val body = Path().apply {
            moveTo(left + houseSize * 0.14f, top + houseSize * 0.34f)
            lineTo(left + houseSize * 0.86f, top + houseSize * 0.34f)
            lineTo(left + houseSize * 0.86f, top + houseSize * 0.96f)
            lineTo(left + houseSize * 0.14f, top + houseSize * 0.96f)
            close()
        }
        // 先墙后屋顶，各自填充在先，描边在后
        drawPath(body, color = SnColors.cardBackground)
        // Each path is filled before it is stroked, so the outline stays visible on top of the
        // fill.
        drawPath(body, color = color, style = Stroke(width = stroke))
        drawPath(roof, color = SnColors.cardBackground)
        // The door circle drawn next spans 0.51 to 0.85 vertically, which keeps it inside the
        // wall's 0.34 to 0.96 range.
        drawPath(roof, color = color, style = Stroke(width = stroke))
        // 门口小圆
        drawCircle(
            color = color,
            radius = houseSize * 0.17f,
            center = Offset(left + houseSize * 0.50f, top + houseSize * 0.68f),
            style = Stroke(width = stroke),
        )
    }
}

/**
 * 墨点：居中的小圆点装饰。
 */
@Composable
fun SnInkDot(
    modifier: Modifier = Modifier,
    dotSize: Dp = 6.dp,
    color: Color = SnColors.ink,
) {
    // The canvas is exactly dotSize tall and the radius is half of that, so the dot touches its
    // top and bottom edges.
    Canvas(modifier = modifier.height(dotSize).fillMaxWidth()) {
        drawCircle(
            color = color,
            radius = dotSize.toPx() / 2f,
            center = Offset(size.width / 2f, size.height / 2f),
        )
    }
}

/**
 * 小狗插画包装。
 *
 * [dimmed] 时透明度降为 0.45。
 */
@Composable
fun SnDog(
    modifier: Modifier = Modifier,
    size: Dp = 120.dp,
    dimmed: Boolean = false,
    /** 是否给插画包一层圆角边框卡片。 */
    framed: Boolean = true,
) {
    // The unframed branch applies the caller's modifier straight to the image and returns early.
    if (!framed) {
        // 无框：直接渲染插画。
        Image(
            painter = painterResource(id = R.drawable.sn_dog),
            contentDescription = "小狗插画",
            modifier = modifier
                .size(size)
                .graphicsLayer { alpha = if (dimmed) 0.45f else 1f },
        )
        return
    }
    // One shape drives both clip and border so the background and outline share corners. Padding
    // comes last and insets the image.
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    Box(
        modifier = modifier
            .clip(shape)
            .background(SnColors.cardBackground)
            .border(width = SnDimen.borderWidth, color = SnColors.panelBorder, shape = shape)
            .padding(SnDimen.space12),
    ) {
        // The image keeps the requested size, so the framed card is larger by twice space12 plus
        // the border.
        Image(
            painter = painterResource(id = R.drawable.sn_dog),
            contentDescription = "小狗插画",
            modifier = Modifier
                .size(size)
                .graphicsLayer { alpha = if (dimmed) 0.45f else 1f },
        )
    }
}
