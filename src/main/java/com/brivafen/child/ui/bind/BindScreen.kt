/*
 * Shows a screen where a child account enters a six-digit invitation code to bind to a parent,
 * with controls to change the server address and to log out. Local Compose state holds the code,
 * the loading flag, the error text and a done flag. The bind button starts the repository call in
 * the composition's coroutine scope and writes the result back into that state. A successful bind
 * only sets done, and a LaunchedEffect keyed on done then calls onBound. The server dialog saves a
 * new base URL, rebuilds the network through ServiceLocator and reads the URL back for the label.
 */
package com.brivafen.child.ui.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.ui.component.ServerConfigDialog
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

import kotlinx.coroutines.launch

/**
 * 绑定页：输入 6 位数字邀请码，绑定成功后回调 onBound。
 */
@Composable
fun BindScreen(
    onBound: () -> Unit,
    onLogout: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    var showServerDialog by remember { mutableStateOf(false) }
    // The stored base URL is read once, on first composition; afterwards it changes only through
    // the dialog's save path.
    var serverUrl by remember { mutableStateOf(ServiceLocator.tokenStore.currentBaseUrl()) }
    val scope = rememberCoroutineScope()

    // The effect runs again whenever done changes, but it calls onBound only once done is true, so
    // the first run with false does nothing.
    LaunchedEffect(done) {
        if (done) onBound()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space32),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SnDog(size = 148.dp)

            Spacer(Modifier.height(SnDimen.space16))
            Text("绑定家长", color = SnColors.prussianBlue, style = SnTypography.typography.headlineLarge)
            Spacer(Modifier.height(SnDimen.space8))
            Text(
                "请家长在家长端生成 6 位邀请码，输入后即可绑定",
                color = SnColors.textSecondary,
                style = SnTypography.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(SnDimen.space32))

            // Input is reduced to digits and cut to six characters, so pasting "12a34567" leaves
            // "123456"; any edit also clears the previous error.
            SnTextField(
                value = code,
                onValueChange = {
                    code = it.filter { ch -> ch.isDigit() }.take(6)
                    error = null
                },
                label = "邀请码",
                placeholder = "6 位数字",
                isError = error != null,
                errorText = error,
                keyboardType = KeyboardType.Number,
            )

            Spacer(Modifier.height(SnDimen.space24))

            // Loading is set before the request starts, so the enabled check disables the button
            // at once and a second tap cannot start a duplicate bind.
            SnPrimaryButton(
                text = "绑定",
                onClick = {
                    loading = true
                    error = null
                    scope.launch {
                        // On success, loading is never reset, so the button stays disabled while
                        // onBound takes over. On failure, loading is cleared and the message
                        // appears under the field as error text.
                        when (val result = ServiceLocator.childRepository.bind(code)) {
                            is ApiResult.Success -> {
                                done = true
                            }
                            is ApiResult.Failure -> {
                                loading = false
                                error = result.message
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = code.length == 6 && !loading,
                loading = loading,
            )

            Spacer(Modifier.height(SnDimen.space16))
            // The label shows the base URL held in serverUrl, and tapping it opens the server
            // dialog below.
            SnTextButton(
                text = "服务器：$serverUrl",
                onClick = { showServerDialog = true },
                modifier = Modifier.fillMaxWidth(),
                color = SnColors.textDisabled,
            )
            SnTextButton(
                text = "退出登录",
                onClick = {
                    scope.launch {
                        // Logout is awaited inside the coroutine, so onLogout runs only after the
                        // repository call returns.
                        ServiceLocator.authRepository.logout()
                        onLogout()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                color = SnColors.textSecondary,
            )
        }
    }

    // The dialog is composed only while showServerDialog is true. Saving and cancelling both close
    // it by setting the flag to false.
    if (showServerDialog) {
        ServerConfigDialog(
            current = serverUrl,
            onSave = { url ->
                scope.launch {
                    // Saving closes the dialog right away while this coroutine continues. It
                    // stores the URL and rebuilds the network, then reads the URL back from the
                    // store instead of reusing url, so the label shows the stored value.
                    ServiceLocator.tokenStore.saveBaseUrl(url)
                    ServiceLocator.rebuildNetwork()
                    serverUrl = ServiceLocator.tokenStore.currentBaseUrl()
                }
                showServerDialog = false
            },
            onDismiss = { showServerDialog = false },
        )
    }
}
