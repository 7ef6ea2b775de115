/*
 * Draws an app's icon from a Base64-encoded image when it decodes, and otherwise draws a tinted
 * rounded square with the first letter of the app name. Both branches use the same size and corner
 * shape, so callers get a matching tile either way.
 */
package com.brivafen.common.ui.component

import android.util.Base64
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
fun AppIcon(
    iconBase64: String?,
    appName: String,
    packageName: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    // Decoding reruns only when iconBase64 changes. runCatching turns a malformed Base64 string
    // into null, and decodeByteArray yields null for bytes that are not an image, so either case
    // falls through to the placeholder.
    val bitmap = remember(iconBase64) {
        if (iconBase64.isNullOrBlank()) null else runCatching {
            val bytes = Base64.decode(iconBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = appName,
            modifier = modifier.size(size).clip(shape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Picks a palette colour from the package name hash, so the same package always gets the
        // same tint. For example, a hash of -7 becomes 7, and with five colours 7 % 5 selects
        // index 2.
        val color = remember(packageName) {
            SnColors.chartPalette[(packageName.hashCode().let { if (it < 0) -it else it }) %
                SnColors.chartPalette.size]
        }
        Box(
            modifier = modifier
                .size(size)
                .clip(shape)
                .background(color.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = appName.trim().take(1).ifBlank { "?" },
                color = color,
                style = SnTypography.typography.titleSmall,
            )
        }
    }
}
