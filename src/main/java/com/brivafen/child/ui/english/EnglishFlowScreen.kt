/*
 * Runs a step-by-step English dictation flow in Compose. It reads the view model's uiState and,
 * based on the current step, draws the unit list, the unit detail with item selection, the prepare
 * page, dictation, photo upload or the submitted page. The composables keep no flow state of their
 * own: they read uiState and call model methods such as openUnit, toggleItem, goToPrepare,
 * startDictation or continueDictation, so every step change comes from the model. The only local
 * state is whether the exit-dictation dialog is showing, and confirming that dialog calls
 * pauseDictation. Shared helpers draw cards, rows, chips and notice strips, and some of them are
 * internal so other code in the module can reuse them.
 */
package com.brivafen.child.ui.english

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
fun EnglishFlowScreen(onBack: () -> Unit, model: EnglishViewModel = viewModel()) {
    val state = model.uiState
    // This uses remember, not rememberSaveable, so an open exit dialog is closed again when the
    // activity is recreated.
    var showExitDictationDialog by remember { mutableStateOf(false) }

    // These local functions are passed as function references (::name) to BackHandler, SnTopBar,
    // DictationStep and the dialog, so each caller shares the same flag.
    fun exitDictationDialog() {
        showExitDictationDialog = true
    }

    fun continueDictation() {
        showExitDictationDialog = false
    }

    // The dialog is hidden first, then the model is told to pause. The screen does not pick the
    // next step itself; the model does.
    fun confirmExitDictation() {
        showExitDictationDialog = false
        model.pauseDictation()
    }

    // Leaving during dictation asks for confirmation first; other steps go back one step.
    fun handleTopBarBack() {
        if (state.step == EnglishStep.Dictation) exitDictationDialog() else model.handleBack()
    }

    // This does the same thing as the top-bar back, but it is a separate function so BackHandler
    // has its own reference.
    fun handleSystemBack() {
        if (state.step == EnglishStep.Dictation) exitDictationDialog() else model.handleBack()
    }

    // The handler is off on Units, so there the system back goes to the next registered handler or
    // to the activity default, which usually leaves the flow.
    BackHandler(enabled = state.step != EnglishStep.Units, onBack = ::handleSystemBack)
    // On Units the top-bar arrow calls onBack directly and leaves the screen. On every other step
    // it stays inside the flow.
    val topBarBack = if (state.step == EnglishStep.Units) onBack else ::handleTopBarBack

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd)))
    ) {
        SnTopBar(
            title = topBarTitle(state.step),
            onBack = topBarBack
        )
        // Each EnglishStep value has exactly one branch. topBarTitle uses its when as an
        // expression, so adding a new step will not compile until it also has a title there.
        when (state.step) {
            EnglishStep.Units -> UnitsStep(state, model)
            EnglishStep.Detail -> DetailStep(state, model)
            EnglishStep.Prepare -> PrepareStep(state, model)
            // Dictation is the only step that gets the dialog flag and the opener, so its own
            // controls can ask to leave through the same confirmation.
            EnglishStep.Dictation -> DictationStep(state, model, showExitDictationDialog, ::exitDictationDialog)
            EnglishStep.Photo -> PhotoStep(state, model)
            EnglishStep.Submitted -> SubmittedStep(state, model, onBack)
        }
    }
    // The dialog is declared after the Column. AlertDialog opens in its own window, so this
    // placement does not change the page layout.
    if (showExitDictationDialog) {
        ExitDictationDialog(onDismiss = ::continueDictation, onConfirm = ::confirmExitDictation)
    }
}

/**
 * This maps each step to a fixed Chinese title shown in SnTopBar.
 */
private fun topBarTitle(step: EnglishStep): String {
    return when (step) {
        EnglishStep.Units -> "背诵英语"
        EnglishStep.Detail -> "选今天要背的"
        EnglishStep.Prepare -> "准备好了吗"
        EnglishStep.Dictation -> "英语默写"
        EnglishStep.Photo -> "拍照上传"
        EnglishStep.Submitted -> "已提交"
    }
}

// Units step: an optional resume prompt, a title, then either the unit list
// or a loading, error or empty message.
@Composable
private fun UnitsStep(state: EnglishUiState, model: EnglishViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        // The resume card appears only when the model exposes a resumable draft. Both of its
        // buttons go straight to model methods.
        state.resumable?.let { draft ->
            ResumeCard(draft = draft, onResume = model::resumeDraft, onDiscard = model::discardDraft)
        }

        Text(
            text = "今天背哪个单元？",
            color = SnColors.textPrimary,
            style = SnTypography.typography.titleLarge,
        )

        // Branch order matters. The loading and error views take over the page only while the unit
        // list is empty, so a refresh that fails with cached units keeps the list. For example, if
        // units is empty and both loading and an error are set, the loading view wins.
        when {
            state.unitsLoading && state.units.isEmpty() -> {
                SnLoadingView(message = "正在拿单元列表…")
            }
            state.unitsError != null && state.units.isEmpty() -> {
                SnErrorView(message = state.unitsError, onRetry = model::refreshUnits)
            }
            state.units.isEmpty() -> {
                SnEmptyView(
                    title = "还没有英语单元",
                    subtitle = "可以让家长在家长端导入课本内容，之后这里就会出现单元。",
                    actionText = "刷新",
                    onAction = model::refreshUnits,
                )
            }
            else -> {
                // Units are already shown, so a refresh error only gets a notice strip
                state.unitsError?.let { err ->
                    EnglishNoticeStrip(text = err, actionText = "重试", onAction = model::refreshUnits)
                }
                // Each card passes its own unitId to openUnit, and the model then moves the flow
                // to Detail.
                for (u in state.units) {
                    UnitCard(unit = u, onClick = { model.openUnit(u.unitId) })
                }
            }
        }
    }
}

// Card offering to continue or discard a saved draft.
@Composable
private fun ResumeCard(
    draft: EnglishDraft,
    onResume: () -> Unit,
    onDiscard: () -> Unit,
) {
    SnSoftCard {
        // The draft's finished flag decides the heading: a finished draft is waiting for upload,
        // an unfinished one can go on.
        Text(
            text = if (draft.state.finished) "上次已经背完，还没上传" else "上次没背完",
            color = SnColors.textPrimary,
            style = SnTypography.typography.titleSmall,
        )
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            text = "${draft.unitTitle} · 进度 ${draft.state.progressText}",
            color = SnColors.textSecondary,
            style = SnTypography.typography.bodySmall,
        )
        Spacer(Modifier.height(SnDimen.space8))
        // weight(1f) lets the continue button fill the row, while the text button keeps its
        // natural width at the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SnSecondaryButton(
                text = "继续",
                onClick = onResume,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(SnDimen.space8))
            SnTextButton(text = "不背了", onClick = onDiscard, color = SnColors.textDisabled)
        }
    }
}

// Detail page for one unit: loading, error and empty states, the plan line,
// the mode selector, notices, the word and sentence lists, and the start button.
@Composable
private fun DetailStep(state: EnglishUiState, model: EnglishViewModel) {
    // detail is copied into a local val so the else branch can smart-cast it to non-null. A
    // property read from another object's state cannot be smart-cast.
    val detail = state.detail
    when {
        // Loading takes over the whole page even when earlier detail exists, because it is checked
        // first.
        state.detailLoading -> SnLoadingView("正在拿这个单元的内容…")
        // The error view is used only when there is no detail at all. If detail is present, an
        // error falls through to the content branch.
        state.detailError != null && detail == null -> SnErrorView(
            state.detailError,
            // Retry is only offered when a unit id is known.
            onRetry = state.unitId?.let { unitId -> { model.openUnit(unitId) } }
        )
        // This is reached when nothing is loading, there is no error and detail is still null.
        detail == null -> SnEmptyView("这个单元还没有内容", subtitle = "可以让家长在家长端补充单词与句型。")
        else -> Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space12)
        ) {
            // --- 单元信息卡 ---
            SnCard {
                Text(detail.unit.displayTitle, style = SnTypography.typography.titleMedium, color = SnColors.textPrimary)
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    "${detail.unit.book} · 第 ${detail.unit.unitNo} 单元",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textSecondary
                )
                Spacer(Modifier.height(SnDimen.space8))
                PlanLine(detail, state.mode)
            }

            // --- 学习模式切换 ---
            ModeSelector(mode = state.mode, onAutoClick = model::chooseAuto, onSelfClick = model::chooseSelf)
            // The mode-sync error and the general notice are separate strips, but both are
            // dismissed through the same consumeNotice call.
            state.modeSyncError?.let {
                EnglishNoticeStrip(it, actionText = "知道了", onAction = model::consumeNotice)
            }
            state.notice?.let { EnglishNoticeStrip(it, actionText = "知道了", onAction = model::consumeNotice) }

            // --- 单词 ---
            if (detail.words.isNotEmpty()) {
                SectionHeader("单词", detail.words.size)
                detail.words.forEach { item ->
                    SelectableItemRow(
                        ui = item,
                        selected = item.id in state.selectedIds,
                        onClick = { model.toggleItem(item.id) }
                    )
                }
            }

            // --- 句型 ---
            if (detail.sentences.isNotEmpty()) {
                SectionHeader("句型", detail.sentences.size)
                detail.sentences.forEach { item ->
                    SelectableItemRow(
                        ui = item,
                        selected = item.id in state.selectedIds,
                        onClick = { model.toggleItem(item.id) }
                    )
                }
            }

            // This empty message appears inside the content column under the plan and mode
            // selector when detail.allItems is empty, so the header card stays visible.
            if (detail.allItems.isEmpty()) {
                SnEmptyView("这个单元还没有单词/句型", subtitle = "可以让家长在家长端补充。")
            }

            state.startError?.let {
                EnglishNoticeStrip(it, actionText = "知道了", onAction = model::consumeNotice)
            }

            Spacer(Modifier.height(SnDimen.space4))
            // The total comes from selectedCount in the state, and the word/sentence split is
            // counted here by membership in selectedIds. For example, words w1, w2 and sentence s1
            // with {w1, s1} selected gives 1 word and 1 sentence.
            val selected = state.selectedCount
            val words = detail.words.count { it.id in state.selectedIds }
            val sentences = detail.sentences.count { it.id in state.selectedIds }
            Text(
                "已选 $selected 个（${words} 个单词，${sentences} 个句型）",
                style = SnTypography.typography.bodySmall,
                color = SnColors.textSecondary
            )
            // The button stays disabled until at least one item is selected. goToPrepare then
            // moves the flow forward.
            SnPrimaryButton(
                text = "去准备",
                onClick = model::goToPrepare,
                enabled = state.selectedCount > 0
            )
        }
    }
}

@Composable
private fun PlanLine(ui: EnglishUnitDetailUi, mode: String) {
    val plan = ui.plan
    // Only today's ids that actually exist in this unit are counted
    val todayCount = plan?.todayIds?.count { id -> ui.allItems.any { it.id == id } } ?: 0
    // The branches are checked in order. No plan comes first, then self mode hides the plan, then
    // today's count decides. For example, a plan on day 2 of 3 in auto mode whose todayIds match
    // nothing in the unit gives the "nothing scheduled today" line.
    val text = when {
        plan == null -> "这个单元还没有计划，可以自己选要背的内容"
        mode == ENGLISH_MODE_SELF -> "现在是自己选：这个单元的按天计划已关闭"
        todayCount > 0 -> "三天计划：第 ${plan.day}/${plan.totalDays} 天 · 今天该背 $todayCount 个（已帮你选好）"
        else -> "三天计划：第 ${plan.day}/${plan.totalDays} 天 · 今天没有安排，可以自己选"
    }
    Text(
        text = text,
        color = SnColors.textSecondary,
        style = SnTypography.typography.bodySmall
    )
}

@Composable
private fun ModeSelector(mode: String, onAutoClick: () -> Unit, onSelfClick: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        verticalAlignment = Alignment.Top
    ) {
        ModeChip(
            label = "按今天计划",
            selected = (mode == ENGLISH_MODE_AUTO),
            onClick = onAutoClick,
            modifier = Modifier.weight(1f)
        )
        ModeChip(
            label = "自己选",
            selected = (mode == ENGLISH_MODE_SELF),
            onClick = onSelfClick,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // One shape object is used for both the clip and the border so their corners line up.
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    Box(
        modifier = modifier
            .height(SnDimen.minTouchTarget)
            .clip(shape)
            .background(if (selected) SnColors.ink else SnColors.cardBackground)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) SnColors.textOnDark else SnColors.textPrimary,
            style = SnTypography.typography.labelMedium
        )
    }
}

@Composable
private fun SectionHeader(title: String, count: Int) {
    Text(
        text = "$title（$count）",
        modifier = Modifier.padding(top = SnDimen.space4),
        color = SnColors.textPrimary,
        style = SnTypography.typography.titleSmall
    )
}

@Composable
private fun PrepareStep(
    state: EnglishUiState,
    model: EnglishViewModel,
) {
    // detail can be null on this step. In that case the word and sentence metrics show 0, while
    // the total still comes from selectedCount.
    val detail = state.detail
    val dictation = state.dictation
    val selectedWords = detail?.words?.count { it.id in state.selectedIds } ?: 0
    val selectedSentences = detail?.sentences?.count { it.id in state.selectedIds } ?: 0

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
    ) {
        SnCard {
            Text("准备好了吗？", color = SnColors.textPrimary, style = SnTypography.typography.headlineMedium)
            Spacer(Modifier.height(SnDimen.space8))
            // detail 为空时用可续跑草稿的单元标题兜底，再退到默认标题。
            val titleText = detail?.unit?.displayTitle
                ?: state.resumable?.unitTitle
                ?: "英语默写"
            Text(titleText, color = SnColors.textSecondary, style = SnTypography.typography.titleSmall)
            Spacer(Modifier.height(SnDimen.space12))
            Row(
                horizontalArrangement = Arrangement.spacedBy(SnDimen.space16),
                verticalAlignment = Alignment.Top,
            ) {
                Metric("单词", selectedWords.toString())
                Metric("句型", selectedSentences.toString())
                Metric("共", state.selectedCount.toString())
            }
        }
        SnSoftCard {
            Text(
                "接下来会读出你选中的内容，你只管听、在纸上默写。做一遍就拍一张照给家长看，不用在屏幕上写。",
                color = SnColors.textSecondary,
                style = SnTypography.typography.bodySmall,
            )
        }

        state.startError?.let { err ->
            EnglishNoticeStrip(text = err, actionText = "知道了", onAction = model::consumeNotice)
        }

        // 续跑：本次默写未走完时提供“继续默写”。
        if (dictation != null && !dictation.finished) {
            SnPrimaryButton(
                text = "继续默写（${dictation.progressText}）",
                onClick = model::continueDictation,
            )
            // 再给一条“重新开始”作为次选，会重新建一次默写。
            if (detail != null) {
                // Restarting is offered only when detail is loaded, because startDictation builds
                // a new dictation from it.
                SnSecondaryButton(
                    text = "重新开始（会重新建一次默写）",
                    onClick = model::startDictation,
                    loading = state.starting,
                )
            }
        } else if (dictation != null && dictation.finished) {
            // 答完了：把“去拍照”作为下一步给出。
            SnPrimaryButton(text = "去拍照上传", onClick = model::goToPhoto)
            Text(
                "已经过完全部 ${dictation.total} 个，拍张默写纸给家长看吧。",
                color = SnColors.textSecondary,
                style = SnTypography.typography.bodySmall,
            )
        } else {
            // The button is disabled while canStart is false and shows a loading state while
            // starting is true, so pressing it twice during a start is blocked.
            SnPrimaryButton(
                text = "开始默写",
                onClick = model::startDictation,
                enabled = state.canStart,
                loading = state.starting,
            )
            // This hint appears whenever canStart is false, next to the disabled start button.
            if (!state.canStart) {
                Text(
                    "还没有选内容：请返回上一步选几个单词或句型。",
                    color = SnColors.textDisabled,
                    style = SnTypography.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun Metric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = SnTypography.metricNumber, color = SnColors.ink)
        Text(label, style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
    }
}

@Composable
fun EnglishNoticeStrip(
    text: String,
    actionText: String,
    onAction: () -> Unit
) {
    SnSoftCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text, modifier = Modifier.weight(1f), style = SnTypography.typography.bodySmall, color = SnColors.textPrimary)
            SnTextButton(actionText, onAction)
        }
    }
}

@Composable
internal fun EnglishBadge(label: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(SnDimen.radiusBadge))
            .background(SnColors.ink)
            .padding(horizontal = SnDimen.space8, vertical = SnDimen.space4)
    ) {
        Text(label, style = SnTypography.typography.labelSmall, color = SnColors.textOnDark)
    }
}

// Asks the child to confirm leaving an ongoing dictation.
@Composable
private fun ExitDictationDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, which does the same as the
    // continue button, so the dictation keeps running.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SnColors.cardBackground,
        title = {
            Text("退出默写？", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                color = SnColors.textPrimary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        },
        text = {
            Text("默写进行中，退出将不会记录成绩。", fontSize = 18.sp,
                color = SnColors.textSecondary, textAlign = TextAlign.Center, lineHeight = 26.sp)
        },
        confirmButton = {
            SnTextButton("\u9000\u51fa\u9ed8\u5199", onConfirm, color = SnColors.ink)
        },
        dismissButton = {
            SnTextButton("\u7ee7\u7eed\u80cc", onDismiss, color = SnColors.textSecondary)
        }
    )
}

// Draws one English unit as a card with its title, counts and status.
@Composable
internal fun UnitCard(unit: EnglishUnitUi, onClick: () -> Unit) {
    // The whole card is clickable through SnCard's onClick. The left column takes the free width,
    // and the right column holds the status labels.
    SnCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank book drops the book prefix. For example, book "" with unitNo 3 gives "第
                // 3 单元", and a non-blank book gives "book · 第 3 单元".
                val head = (if (unit.book.isBlank()) "第 ${unit.unitNo}" else "${unit.book} · 第 ${unit.unitNo}") + " 单元"
                Text(text = head, style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
                Spacer(Modifier.height(SnDimen.space4))
                Text(text = unit.displayTitle, style = SnTypography.typography.titleMedium, color = SnColors.textPrimary)
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    text = "${unit.wordCount} 个单词 · ${unit.sentenceCount} 个句型",
                    style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary
                )
            }
            Spacer(Modifier.width(SnDimen.space12))
            Column(horizontalAlignment = Alignment.End) {
                // The done-today badge and its spacer appear only when doneToday is true. The plan
                // label below always shows, chosen by isAutoPlan.
                if (unit.doneToday) {
                    EnglishBadge("今天已背")
                    Spacer(Modifier.height(SnDimen.space4))
                }
                Text(
                    text = if (unit.isAutoPlan) "按天计划" else "自己选",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textDisabled
                )
            }
        }
    }
}

// A bordered, clickable row that shows a check badge, an item's Chinese text,
// its English text and a word or sentence label.
@Composable
internal fun SelectableItemRow(
    ui: EnglishItemUi,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected flag drives the border width, the border colour and the row background, so a
    // selected row stands out in three ways.
    val shape = RoundedCornerShape(SnDimen.radiusInput)
    val bdWidth = if (selected) SnDimen.borderWidthStrong else SnDimen.borderWidth
    val bdColor = if (selected) SnColors.ink else SnColors.textDisabled
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) SnColors.wash else SnColors.cardBackground)
            .border(bdWidth, bdColor, shape)
            .clickable { onClick() }
            .padding(horizontal = SnDimen.space12, vertical = SnDimen.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ——— 选中勾
        Box(
            modifier = Modifier
                .size(SnDimen.iconMedium)
                .clip(RoundedCornerShape(SnDimen.radiusBadge))
                .background(if (selected) SnColors.ink else SnColors.paper)
                .border(SnDimen.borderWidth, SnColors.ink, RoundedCornerShape(SnDimen.radiusBadge)),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon is drawn only when selected, and it has no content description, so it
            // is decorative.
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.Check, contentDescription = null,
                    modifier = Modifier.size(SnDimen.iconSmall),
                    tint = SnColors.paper,
                )
            }
        }
        Spacer(Modifier.width(SnDimen.space12))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = ui.chinese.ifBlank { "（没有中文）" },
                style = SnTypography.typography.titleSmall, color = SnColors.textPrimary,
            )
            if (ui.english.isNotBlank()) {
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    text = ui.english, style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary,
                )
            }
        }
        // isWord picks the short label shown at the end of the row: 词 for a word, 句 otherwise.
        Text(
            text = if (ui.isWord) "词" else "句", style = SnTypography.typography.labelSmall,
            color = SnColors.textDisabled,
        )
    }
}
