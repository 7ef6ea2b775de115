/*
 * Keeps one ChineseTtsController per composition with remember, and releases it through
 * DisposableEffect's onDispose when this call leaves composition.
 */
package com.brivafen.child.ui.english

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * 记住一个中文 TTS 控制器 [ChineseTtsController]；离开组合时 release，不泄漏 engine。
 */
@Composable
fun rememberChineseTts(): ChineseTtsController {
    val context = LocalContext.current
    val controller = remember { ChineseTtsController(context) }
    DisposableEffect(controller) {
        onDispose { controller.release() }
    }
    return controller
}
