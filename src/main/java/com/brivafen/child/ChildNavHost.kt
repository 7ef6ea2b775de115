/*
 * Picks the child app's first screen asynchronously and hosts every route, with a bottom bar that
 * appears only on tab routes. A one-shot startup effect warms the token store and works out the
 * binding. It writes the result to both the local `bound` and GuardianState.bound, and for a
 * logged-in, bound child it connects the socket and starts GuardianService. The login and bind
 * callbacks repeat that connect-and-start step when they finish. A second effect, keyed on
 * GuardianState.kioskRequestedTick, pulls the user back to the lock route. Failed navigations in
 * it, in navigateSafely and in tab switching are passed to Diagnostics.swallowed.
 */
package com.brivafen.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.GuardianService
import com.brivafen.child.service.GuardianState
import com.brivafen.child.ui.auth.ChildLoginScreen
import com.brivafen.child.ui.bind.BindScreen
import com.brivafen.child.ui.english.AiChatScreen
import com.brivafen.child.ui.english.EnglishFlowScreen
import com.brivafen.child.ui.english.EnglishReviewScreen
import com.brivafen.child.ui.guide.PermissionGuideScreen
import com.brivafen.child.ui.lock.LockScreen
import com.brivafen.child.ui.message.MessageScreen
import com.brivafen.child.ui.message.MessageTabScreen
import com.brivafen.child.ui.status.StatusTabScreen
import com.brivafen.child.ui.study.StudyTabScreen
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.launch

/** `tick` 变化即拦截/回锁定页：登录后按 resolveBinding 结果进入锁定页或 [BindScreen]；首屏路由确定前不展示任何内容。 */
@Composable
fun ChildNavHost(showLockInitially: Boolean = false) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val tokenStore = ServiceLocator.tokenStore
    // startRoute 为 null：异步初始化中（不显示任何内容）；非 null：确定起始路由（"login" / "bind" / "lock"）。
    // 首屏在协程中异步决定。
    var startRoute by remember { mutableStateOf<String?>(null) }
    var bound by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once while this composable stays in composition. warmUp is called
    // before the first token read.
    LaunchedEffect(Unit) {
        tokenStore.warmUp()
        val hasToken = !tokenStore.currentToken().isNullOrBlank()
        // 有令牌时先查本地绑定标记，没有再走 resolveBinding。
        bound = hasToken && (tokenStore.boundChildUid() != null || ServiceLocator.childRepository.resolveBinding())
        GuardianState.bound = bound
        // Order matters: a missing token always means LOGIN, whatever the binding; only a token
        // plus binding reaches LOCK.
        startRoute =
            when {
                !hasToken -> ChildRoutes.LOGIN
                !bound -> ChildRoutes.BIND
                else -> ChildRoutes.LOCK
            }
        // Without a token or binding, the socket and service are not started here; the LOGIN or
        // BIND callbacks start them later.
        if (hasToken && bound) {
            ServiceLocator.socketManager.connect()
            GuardianService.start(navController.context.applicationContext)
        }
    }
    // Returning early skips the tick effect and the NavHost below. Assigning startRoute triggers
    // the recomposition that renders them.
    val start = startRoute ?: return // 等首屏路由确定后再渲染
    // kioskRequestedTick 变更：回锁定页；已在锁定页时不再压栈，
    // 能弹回 lock 就弹回，否则清空返回栈以 lock 为根。
    val kioskTick = GuardianState.kioskRequestedTick
    LaunchedEffect(kioskTick) {
        // Zero is treated as "no request", so the first composition does not force a jump to the
        // lock page.
        if (GuardianState.kioskRequestedTick == 0) return@LaunchedEffect
        runCatching {
            // Three cases. Already on LOCK: nothing happens. LOCK is lower in the stack, e.g.
            // MESSAGES opened from LOCK: popBackStack returns true and stops there. Otherwise:
            // navigate with popUpTo(0) inclusive.
            if (navController.currentDestination?.route != ChildRoutes.LOCK &&
                !navController.popBackStack(ChildRoutes.LOCK, inclusive = false)
            ) {
                navController.navigate(ChildRoutes.LOCK) { popUpTo(0) { inclusive = true } }
            }
        }.onFailure { Diagnostics.swallowed("拦截/回到锁定页", it) }
    }
    // 功能页导航：已在目标页不重复 navigate；失败只记录，不向上抛出。
    fun navigateSafely(target: String, what: String) {
        // Prevents stacking a second copy of the same page, e.g. when the messages button is
        // tapped twice.
        if (navController.currentDestination?.route == target) return
        runCatching { navController.navigate(target) }
            .onFailure { Diagnostics.swallowed(what, it) }
    }
    val onTabSelected = { t: ChildTab ->
        // 已在目标页不重复 navigate；弹回 lock 并保存状态，launchSingleTop + restoreState
        // 保持各 tab 状态；失败只记录。
        if (navController.currentDestination?.route != t.route) {
            runCatching {
                navController.navigate(t.route) {
                    // Switching from STUDY to INBOX pops STUDY off above LOCK while saving its
                    // state; going back to STUDY restores it.
                    popUpTo(ChildRoutes.LOCK) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }.onFailure { Diagnostics.swallowed("切换底部 tab", it) }
        }
    }
    // 底部导航栏可见性跟随当前路由
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the first back-stack entry is published, the start route stands in so the bar still
    // matches.
    val currentRoute = backStackEntry?.destination?.route ?: start
    val tab = ChildTab.fromRoute(currentRoute)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the NavHost all height left over after the bottom bar.
        NavHost(navController = navController, startDestination = start, modifier = Modifier.weight(1f)) {
            composable(ChildRoutes.LOGIN) {
                ChildLoginScreen(onLoggedIn = {
                    // 登录后直接查询绑定：已绑定进锁定页，否则进绑定页。
                    scope.launch {
                        val boundNow = ServiceLocator.childRepository.resolveBinding()
                        bound = boundNow
                        GuardianState.bound = boundNow
                        if (boundNow) {
                            ServiceLocator.socketManager.connect()
                            GuardianService.start(navController.context.applicationContext)
                        }
                        // Removing LOGIN inclusive means back does not return to the login screen.
                        navController.navigate(if (boundNow) ChildRoutes.LOCK else ChildRoutes.BIND) {
                            popUpTo(ChildRoutes.LOGIN) { inclusive = true }
                        }
                    }
                })
            }
            composable(ChildRoutes.BIND) {
                BindScreen(onBound = {
                    GuardianState.bound = true
                    ServiceLocator.socketManager.connect()
                    // 绑定完成后启动守护服务
                    GuardianService.start(navController.context.applicationContext)
                    navController.navigate(ChildRoutes.LOCK) { popUpTo(ChildRoutes.BIND) { inclusive = true } }
                }, onLogout = {
                    navController.navigate(ChildRoutes.LOGIN) { popUpTo(0) { inclusive = true } }
                })
            }
            composable(ChildRoutes.LOCK) {
                LockScreen(
                    showLockInitially = showLockInitially,
                    onOpenMessages = { navigateSafely(ChildRoutes.MESSAGES, "导航到留言页") },
                    onOpenGuide = { navigateSafely(ChildRoutes.GUIDE, "导航到授权引导") },
                )
            }
            // Tab screens open their detail pages through navigateSafely, so repeated taps do not
            // stack duplicates.
            composable(ChildRoutes.STUDY) { StudyTabScreen(onOpenEnglish = { navigateSafely(ChildRoutes.ENGLISH, "导航到英语背诵") }, onOpenReview = { navigateSafely(ChildRoutes.REVIEW, "导航到英语复习") }) }
            composable(ChildRoutes.INBOX) { MessageTabScreen(onOpenMessages = { navigateSafely(ChildRoutes.MESSAGES, "导航到留言页") }, onOpenChat = { navigateSafely(ChildRoutes.AI_CHAT, "导航到 AI 对话") }) }
            composable(ChildRoutes.STATUS) { StatusTabScreen(onOpenGuide = { navigateSafely(ChildRoutes.GUIDE, "导航到授权引导") }) }
            // Detail pages close by popping, which returns to whichever page opened them, tab or
            // lock.
            composable(ChildRoutes.MESSAGES) { MessageScreen(onBack = { navController.popBackStack() }) }
            composable(ChildRoutes.GUIDE) { PermissionGuideScreen(onBack = { navController.popBackStack() }) }
            composable(ChildRoutes.ENGLISH) { EnglishFlowScreen(onBack = { navController.popBackStack() }) }
            composable(ChildRoutes.REVIEW) { EnglishReviewScreen(onBack = { navController.popBackStack() }) }
            composable(ChildRoutes.AI_CHAT) { AiChatScreen(onBack = { navController.popBackStack() }) }
        }
        // 底部导航栏：仅当前路由对应某个 tab 时显示
        if (tab != null) {
            ChildBottomBar(selected = tab, onSelect = onTabSelected)
        }
    }
}
