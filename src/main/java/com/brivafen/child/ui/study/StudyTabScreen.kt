/*
 * Builds the study tab: a titled page holding two entry cards, one for reciting English and one
 * for reviewing, followed by a secondary note. The screen keeps no state and passes taps straight
 * to the two callbacks it is given.
 */
package com.brivafen.child.ui.study

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivafen.child.ChildEntryCard
import com.brivafen.child.ChildTabPage
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/** 学习主页。 */
@Composable
fun StudyTabScreen(onOpenEnglish: () -> Unit, onOpenReview: () -> Unit) {
    ChildTabPage(title = "学习") {
        // Marked primary, so this is the highlighted choice; tapping it calls onOpenEnglish.
        ChildEntryCard(
            title = "背诵英语",
            body = "按今天的计划背单词和句子，可以跟读，也可以拍照交给家长看。",
            actionText = "开始背诵",
            primary = true,
            onClick = onOpenEnglish
        )
        Spacer(Modifier.height(SnDimen.space16))
        ChildEntryCard(
            title = "复习上次背的",
            body = "把上次背过的中文再过一遍，点开看看英文还记得多少。",
            actionText = "开始复习",
            primary = false,
            onClick = onOpenReview
        )
        Spacer(Modifier.height(SnDimen.space24))
        // Note telling the child that this page can still be opened while locked.
        Text(
            "被锁住的时候也能进来学习，安心背书就好。",
            color = SnColors.textSecondary,
            style = SnTypography.typography.bodySmall
        )
    }
}
