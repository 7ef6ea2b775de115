package com.brivafen.child.ui.english

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.theme.SnColors

@Composable
fun EnglishFlowScreen(onBack: () -> Unit, model: EnglishViewModel = viewModel()) {
    val state = model.uiState
    // Held with remember, not the view model, so the dialog resets to hidden if the composition is
    // recreated.
    var showExitDictationDialog by remember { mutableStateOf(false) }

    fun exitDictationDialog() {
        showExitDictationDialog = true
    }

    fun continueDictation() {
        showExitDictationDialog = false
    }

    fun confirmExitDictation() {
        showExitDictationDialog = false
        model.pauseDictation()
    }

    // Leaving during dictation asks for confirmation first; other steps go back one step.
    fun handleTopBarBack() {
        if (state.step == EnglishStep.Dictation) exitDictationDialog() else model.handleBack()
    }

    // Matches the top bar, so both back paths ask before leaving dictation.
    fun handleSystemBack() {
        if (state.step == EnglishStep.Dictation) exitDictationDialog() else model.handleBack()
    }

    // Disabled on Units so system back is not intercepted there and falls through to whatever
    // handles it outside this screen; on every other step it goes back through the flow.
    BackHandler(enabled = state.step != EnglishStep.Units, onBack = ::handleSystemBack)
    // Only on Units does the top bar leave the whole flow; elsewhere it steps back like system
    // back.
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
        when (state.step) {
            EnglishStep.Units -> UnitsStep(state, model)
            EnglishStep.Detail -> DetailStep(state, model)
            EnglishStep.Prepare -> PrepareStep(state, model)
            EnglishStep.Dictation -> DictationStep(state, model, showExitDictationDialog, ::exitDictationDialog)
            EnglishStep.Photo -> PhotoStep(state, model)
            // Receives onBack so it can leave the whole flow.
            EnglishStep.Submitted -> SubmittedStep(state, model, onBack)
        }
    }
    if (showExitDictationDialog) {
        ExitDictationDialog(onDismiss = ::continueDictation, onConfirm = ::confirmExitDictation)
    }
}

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
