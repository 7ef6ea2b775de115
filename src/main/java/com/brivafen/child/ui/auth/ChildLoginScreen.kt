/*
 * Renders the child app's sign-in and sign-up form over a gradient background, with the
 * mode-dependent wording driven by the view model's isRegister flag. Field edits, submit and mode
 * toggles go straight to ChildAuthViewModel, and the screen only reads its uiState back. A
 * successful submit sets done, which fires the onLoggedIn callback. A separate dialog lets the
 * user change the server base URL, which is stored and followed by a network rebuild.
 */
package com.brivafen.child.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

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

@Composable
fun ChildLoginScreen(
    onLoggedIn: () -> Unit,
    model: ChildAuthViewModel = viewModel(),
) {
    // Read on every recomposition, so each change the view model publishes in uiState redraws the
    // form with the latest username, password, error and loading values.
    val state = model.uiState
    val scope = rememberCoroutineScope()
    var showServerDialog by remember { mutableStateOf(false) }
    // Seeded once from the token store when the screen first enters composition. After that it
    // changes only when the dialog saves, so the label does not track changes made elsewhere.
    var serverUrl by remember { mutableStateOf(ServiceLocator.tokenStore.currentBaseUrl()) }

    // Keyed on done, so the effect reruns only when done flips. onLoggedIn is called once when it
    // becomes true, not on every recomposition while it stays true.
    LaunchedEffect(state.done) {
        if (state.done) onLoggedIn()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd)
                )
            ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space32),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            SnDog(size = 148.dp)

            Spacer(Modifier.height(SnDimen.space16))

            Text(
                text = "我的时间",
                style = SnTypography.typography.headlineLarge,
                color = SnColors.prussianBlue,
            )

            Spacer(Modifier.height(SnDimen.space8))

            Text(
                text = if (state.isRegister) "创建一个账号，等家长邀请你" else "登录后继续",
                style = SnTypography.typography.bodyMedium,
                color = SnColors.textSecondary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(SnDimen.space32))

            SnTextField(
                value = state.username,
                onValueChange = { model.onUsernameChange(it) },
                label = "你的昵称",
                placeholder = "例如：小明",
            )

            Spacer(Modifier.height(SnDimen.space16))

            SnTextField(
                value = state.password,
                onValueChange = { model.onPasswordChange(it) },
                label = "密码",
                placeholder = "至少 6 位",
                isError = state.error != null,
                errorText = state.error,
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation(),
            )

            Spacer(Modifier.height(SnDimen.space24))

            // enabled and loading both come from state, so the view model alone decides when a
            // second submit is blocked.
            SnPrimaryButton(
                text = if (state.isRegister) "创建账号" else "登录",
                onClick = { model.submit() },
                enabled = state.canSubmit,
                loading = state.loading,
            )

            Spacer(Modifier.height(SnDimen.space8))

            SnTextButton(
                text = if (state.isRegister) "已有账号？去登录" else "还没有账号？创建",
                onClick = { model.toggleMode() },
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(SnDimen.space16))

            // Shows the URL held in local state, which refreshes only after the save coroutine
            // below completes.
            SnTextButton(
                text = "服务器：$serverUrl",
                onClick = { showServerDialog = true },
                modifier = Modifier.fillMaxWidth(),
                color = SnColors.textDisabled,
            )
        }
    }

    if (showServerDialog) {
        ServerConfigDialog(
            current = serverUrl,
            onSave = { url ->
                scope.launch {
                    // The URL is stored before the network is rebuilt, and the label is then
                    // re-read from the store instead of using the typed url. The button therefore
                    // shows what the store actually holds.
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
