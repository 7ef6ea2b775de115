/*
 * Renders the child's home screen from the shared GuardianState values plus a local clock that
 * ticks once per second. LockScreen starts GuardianService and reads status, pause, permission,
 * offline and whitelist data from GuardianState. It combines pause and lock data into one
 * paused-like/locked decision and a single remaining-seconds value, then hands pieces of it to
 * private card composables: the permission banner, pause, offline and blocked-app notices, and the
 * usage summary. The countdown is not decremented. It is recomputed on each tick from the last
 * status snapshot against the current minute and second. A fallback parent-message preview is read
 * once from the on-disk message cache and is used only while GuardianState has no message of its
 * own.
 */
package com.brivafen.child.ui.lock

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivafen.child.ChildTabPage
import com.brivafen.child.childLockReasonText
import com.brivafen.child.nextSlotStartText
import com.brivafen.child.outsideSlotNotice
import com.brivafen.child.slotRemainingLabel
import com.brivafen.child.service.GuardianService
import com.brivafen.child.service.GuardianState
import com.brivafen.child.ui.message.MessageCacheStore
import com.brivafen.child.ui.message.isFromChild
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.component.SnDoghouse
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.snHatch
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.common.util.remainingToText
import com.brivafen.common.util.secondsToCountdown
import java.time.LocalTime
import kotlinx.coroutines.delay

/**
 * 孩子端首页：守护犬呼吸动效、倒计时、锁定原因与今日用量。
 *
 * 区域从上到下：
 *  1. 守护犬呼吸动效区（锁定时狗在狗屋前，允许时站立）
 *  2. 标题 + 大倒计时；暂停且无剩余时间时显示「已锁定」「未设时限」
 *  3. 今日用量汇总、家长奖励提示
 *  4. 暂停说明、权限缺失横幅、离线托管说明、最近一次拦截提示
 *  5. 家长留言（点击进入消息页）
 *  6. 随时可用的应用
 *
 * 倒计时以本地每秒时钟推算：
 * - 暂停：用 pause 的剩余秒数；无限期暂停不显示倒计时
 * - 解锁：取 min(今日总剩余, 时段剩余, 距当前时段结束)
 * - 时段外锁定：显示距下一个可用时段开始的时间
 * pause.paused==true 才当暂停；服务端 reason 为 paused_by_parent 时也按暂停态显示。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LockScreen(
  showLockInitially: Boolean = false,
  onOpenMessages: () -> Unit = {},
  onOpenGuide: () -> Unit = {},
) {
  // The same context is used to start the service, to open the message cache directory and to
  // resolve app labels through its PackageManager.
  val context = LocalContext.current
  val status = GuardianState.status
  val usageGranted = GuardianState.usagePermissionGranted
  val bonusFlash = GuardianState.bonusJustAdded

  // Minutes since midnight plus seconds within the minute. Every countdown below subtracts these
  // from minute-of-day values in the status, so the two are written together on each tick.
  var minuteOfDay by remember { mutableLongStateOf((LocalTime.now().hour * 60 + LocalTime.now().minute).toLong()) }
  var secondOfMinute by remember { mutableLongStateOf(LocalTime.now().second.toLong()) }

  // 启动守护服务，并每秒刷新本地时钟，保证倒计时平滑。
  LaunchedEffect(Unit) {
    GuardianService.start(context)
    // The effect is keyed on Unit, so the service start and this loop run once per entry into
    // composition. The loop only ends when leaving composition cancels the coroutine.
    while (true) {
      val time = LocalTime.now()
      minuteOfDay = (time.hour * 60 + time.minute).toLong()
      secondOfMinute = time.second.toLong()
      delay(1_000)
    }
  }

  // +N分钟闪绿：2.5s 后清除提示。
  var showBonus by remember { mutableStateOf(false) }
  // The effect is keyed on the bonus value, so a new value cancels a pending 2.5 s wait and starts
  // over. A null value leaves the flag as it is.
  LaunchedEffect(bonusFlash) {
    if (bonusFlash != null) {
      showBonus = true
      delay(2_500)
      showBonus = false
      GuardianState.clearBonus()
    }
  }

  // 家长留言兜底：从本地消息缓存取最近一条非孩子消息。
  var fallbackMessage by remember { mutableStateOf<GuardianState.ParentMessagePreview?>(null) }
  LaunchedEffect(Unit) {
    // Any exception while reading or parsing the cache ends up as null, so the screen simply shows
    // no fallback preview.
    val recent = runCatching {
      MessageCacheStore(context.applicationContext.filesDir)
        .load().messages.lastOrNull { !it.isFromChild }
    }.getOrNull()
    // A message whose body is only whitespace is skipped rather than shown as an empty card.
    if (recent != null && recent.body.trim().isNotEmpty()) {
      // 换行塌成空格，便于单行预览。
      fallbackMessage = GuardianState.ParentMessagePreview(
        id = recent.id,
        body = recent.body.trim().replace('\n', ' '),
      )
    }
  }

  // 服务未回过快照时按 usageGranted 兜底。
  val locked = status?.locked ?: !usageGranted
  val otherMissing = GuardianState.otherMissingPermissionCount
  // When usage access is granted, the banner can only appear because at least one other permission
  // is missing, so its count is never zero.
  val hasMissingPerm = !usageGranted || otherMissing > 0
  // 横幅可用户关闭；权限状态变化时重新冒出来。
  var bannerDismissed by remember(usageGranted, otherMissing) { mutableStateOf(false) }

  // 暂停态（家长立即锁定）：倒计时用 pause 字段算。
  // paused == true 才当暂停。
  val pause = GuardianState.pause
  // Only an explicit true counts as paused. A null pause object and paused == false both give
  // false.
  val isPaused = pause?.paused == true
  // The result is negative for an open-ended pause and positive for the seconds left. It is zero
  // when not paused, and also when a pause's remaining time has reached zero.
  val pauseSecs = if (isPaused) GuardianState.pauseRemainingSecondsNow() else 0L
  val pauseIndefinite = pauseSecs < 0
  val endedByParent = status?.reason == "paused_by_parent"
  // 暂停态：有暂停剩余（含无限期）；或本地未暂停但服务端 reason 仍是家长暂停。
  val isPausedLike = pauseSecs != 0L || (!isPaused && endedByParent)
  // The dog pose, background and headline key off this combined flag rather than status.locked
  // alone.
  val effectiveLocked = isPausedLike || locked

  // remainingSecs：
  //  - 暂停态：pause 剩余秒；无限期暂停取 0
  //  - 已解锁：min(今日总剩余, 时段剩余, 距当前时段结束)
  //  - 时段外锁定：距下一个可用时段开始
  val remainingSecs = when {
    // An open-ended pause maps to 0, which hides the big timer and falls through to the 未设时限 line
    // below.
    isPausedLike -> if (pauseIndefinite) 0L else pauseSecs
    // Without a server snapshot there is nothing to count down from, so no timer is shown.
    status == null -> 0L
    !effectiveLocked -> {
      val slotRemain = status.slotRemainingMinutes
      val totalSecs = status.totalRemainingSeconds.toLong().coerceAtLeast(0L)
      // The slot quota caps the day total. For example, 10 slot minutes and 1800 s left today give
      // min(600, 1800) = 600 s.
      val bySlot =
        if (slotRemain != null) minOf(slotRemain * 60L, totalSecs) else totalSecs
      // For example, a slot ending at minute 600 (10:00) with the clock at 9:55:20 gives (600 -
      // 595) * 60 - 20 = 280 s. Against bySlot 600 the result is 280, which also makes endingSoon
      // true.
      val untilSlotEnd =
        (((status.currentSlot?.endMinuteOfDay ?: 0) - minuteOfDay) * 60 - secondOfMinute).coerceAtLeast(0L)
      // With no current slot, the slot end is ignored, so the 0 used above in place of a missing
      // end minute never reaches the result.
      if (status.currentSlot != null) minOf(bySlot, untilSlotEnd) else bySlot
    }
    // 时段外锁定时显示离下一个可用时段开始还要等多久。
    status.reason == "outside_slot" && status.nextSlotStartMinuteOfDay != null -> {
      ((status.nextSlotStartMinuteOfDay!! - minuteOfDay) * 60 - secondOfMinute).coerceAtLeast(0L)
    }
    else -> 0L
  }
  // 还剩 1～300 秒且处于可用时段时，提示"这一时段快结束了"（倒计时闪烁 + 暖色背景）。
  val endingSoon = !effectiveLocked && !isPausedLike && status?.currentSlot != null &&
    remainingSecs in 1L..300L

  // 舞台淡渐变：锁定态与允许态用不同的浅色渐变。
  val bgBrush = if (effectiveLocked) {
    Brush.verticalGradient(listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd))
  } else {
    Brush.verticalGradient(listOf(SnColors.snoopyWhite, SnColors.backgroundGradientStart))
  }

  // One infinite transition drives both the 1.6 s breathing scale and the 0.6 s blink, each
  // reversing on every cycle.
  val transition = rememberInfiniteTransition(label = "lockBreath")
  val breathScale by transition.animateFloat(
    initialValue = 1.0f, targetValue = 1.05f,
    animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "breathScale"
  )
  // 警示闪烁：即将结束时，倒计时透明度 1→0.35 来回。
  val pulse by transition.animateFloat(
    initialValue = 1.0f, targetValue = 0.35f,
    animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "blinkAlpha"
  )

  // The hatched background is tied to the same endingSoon flag that makes the countdown blink.
  ChildTabPage(title = "首页", backgroundBrush = bgBrush, backgroundHatch = endingSoon) {
    // 1) 守护犬呼吸动效区：锁定时狗坐在狗屋前，允许时站立。
    Box(modifier = Modifier.graphicsLayer { scaleX = breathScale; scaleY = breathScale }) {
      if (effectiveLocked) {
        Box(contentAlignment = Alignment.BottomCenter) {
          SnDoghouse(color = SnColors.ink, height = 112.dp)
          SnDog(size = 92.dp)
        }
      } else {
        SnDog(size = 104.dp)
      }
    }
    Spacer(Modifier.height(SnDimen.space12))

    // The paused-like state takes precedence, so a parent lock shows its own headline rather than
    // the server's reason text.
    val headline = when {
      isPausedLike -> "家长已锁定手机"
      effectiveLocked -> childLockReasonText(status?.reason)
      else -> "现在可以使用啦"
    }
    Text(
      text = headline, style = SnTypography.typography.headlineMedium,
      color = SnColors.textPrimary, textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(SnDimen.space8))

    // 倒计时独立成行。
    if (remainingSecs > 0) {
      // 警示态 alpha 闪烁，孩子扫一眼就注意到时间快没了。
      Text(
        text = secondsToCountdown(remainingSecs),
        style = SnTypography.timerNumber, color = SnColors.ink,
        modifier = if (endingSoon) Modifier.graphicsLayer { alpha = pulse } else Modifier
      )
      // A paused-like state is checked first, so a timed parent lock is labelled as lock time even
      // when status.locked is also true.
      Text(
        when {
          isPausedLike -> "锁定剩余时间"
          effectiveLocked -> if (status?.reason == "outside_slot") "距离下一个可用时段" else if (endingSoon) "这一时段快结束了" else "剩余可用时间"
          endingSoon -> "这一时段快结束了"
          else -> "剩余可用时间"
        },
        color = SnColors.textSecondary, style = SnTypography.typography.bodyMedium
      )
    } else if (isPausedLike) {
      // 暂停已无剩余时间：锁定直到家长解除。
      Text(
        if (pauseIndefinite) "未设时限" else "已锁定",
        style = SnTypography.typography.titleMedium, color = SnColors.textPrimary
      )
      Text("需要家长在家长端解除", color = SnColors.textSecondary, style = SnTypography.typography.bodyMedium)
    }
    Spacer(Modifier.height(SnDimen.space16))

    // 3) 时间用量面板：总剩余 + 当日奖励 + 时段额度文案。
    status?.let {
      // The summary receives the combined locked flag rather than status.locked, so a parent pause
      // also renders as locked here.
      StatusSummary(
        locked = effectiveLocked,
        totalMinutes = it.totalRemainingMinutes, totalSeconds = it.totalRemainingSeconds,
        bonusMinutesToday = it.bonusMinutesToday,
        slotRemainingMinutes = it.slotRemainingMinutes,
        reason = it.reason, nextSlotStart = it.nextSlotStartMinuteOfDay,
        snoopyHero = false,
      )
    }
    // The bonus text needs both the flag and a non-null value, so it disappears as soon as the 2.5
    // s effect resets the flag.
    if (showBonus && bonusFlash != null) {
      Spacer(Modifier.height(SnDimen.space12))
      Text(
        text = "家长为你增加了 $bonusFlash 分钟！",
        style = SnTypography.typography.titleMedium, color = SnColors.grassGreen,
        textAlign = TextAlign.Center
      )
    }
    Spacer(Modifier.height(SnDimen.space16))

    // 暂停说明：无限期暂停需家长手动解除，有时限的到点自动解除。
    if (isPausedLike) {
      PauseNotice(indefinite = pauseIndefinite, note = pause?.pauseNote)
      Spacer(Modifier.height(SnDimen.space16))
    }

    // 权限缺失横幅，可暂时关闭。
    if (bannerDismissed.not() && hasMissingPerm) {
      PermissionBanner(
        usageMissing = !usageGranted,
        missingCount = otherMissing,
        onOpenGuide = onOpenGuide,
        onDismiss = { bannerDismissed = true },
      )
      Spacer(Modifier.height(SnDimen.space16))
    }
    // 离线托管说明：连不上家长端时说明正按本机规则守护，缺本地规则时升为警示。
    if (GuardianState.offlineManaging) {
      OfflineNotice(
        policyMissing = GuardianState.localPolicyMissing,
        reason = GuardianState.offlineReason,
      )
      Spacer(Modifier.height(SnDimen.space16))
    }
    // 最近一次拦截提示；暂停态已有暂停说明，不再重复。
    if (isPausedLike.not() && GuardianState.lastBlockedApp != null) {
      BlockedNotice(
        appName = appLabelOf(context, GuardianState.lastBlockedApp!!),
        reason = GuardianState.lastBlockReason,
      )
      Spacer(Modifier.height(SnDimen.space16))
    }

    // 家长留言：优先用内存快照，没有时用本地缓存的最近一条非孩子消息；点击进入消息页。
    val parentMessage = GuardianState.lastParentMessage ?: fallbackMessage
    if (parentMessage != null) {
      SnCard(onClick = onOpenMessages) {
        Text(parentMessage.body, color = SnColors.textPrimary, style = SnTypography.typography.titleSmall)
      }
      Spacer(Modifier.height(SnDimen.space16))
    }

    // 白名单应用，随时可用。
    if (GuardianState.whitelist.isNotEmpty()) {
      Text("这些应用随时可以用", color = SnColors.textSecondary, style = SnTypography.typography.labelSmall)
      Spacer(Modifier.height(SnDimen.space8))
      FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space8),
      ) {
        // Each whitelisted package is resolved to a label through PackageManager on every
        // recomposition of this block.
        GuardianState.whitelist.forEach { pkg ->
          Text(appLabelOf(context, pkg), color = SnColors.textPrimary, style = SnTypography.typography.bodyMedium)
        }
      }
      Spacer(Modifier.height(SnDimen.space16))
    }
  }
}

@Composable
private fun PermissionBanner(
  usageMissing: Boolean,
  missingCount: Int,
  onOpenGuide: () -> Unit,
  onDismiss: () -> Unit,
) {
  // Missing usage access takes precedence in both lines of the banner. The count of other
  // permissions is only shown when usage access is granted.
  SnCard {
    Text(
      text = if (usageMissing) "「使用情况访问」还没开：现在不会统计用量"
        else "还有 $missingCount 项授权没开",
      color = SnColors.textPrimary,
      style = SnTypography.typography.titleSmall,
    )
    Spacer(Modifier.height(SnDimen.space4))
    Text(
      text = if (usageMissing) "不开这一项，孩子用了多久都统计不到、也拦不住受限应用。其余的排查请点下面的「打开授权引导」。"
          else "缺这些权限时守护会打折：受限应用可能拦不住、进程会被系统冻结，剩余时间也可能看不到。当前限制可能不完全生效。",
      color = SnColors.textSecondary,
      style = SnTypography.typography.bodySmall,
    )
    Spacer(Modifier.height(SnDimen.space12))
    SnSecondaryButton(text = "打开授权引导", onClick = onOpenGuide)
    SnTextButton(
      text = "稍后", onClick = onDismiss,
      modifier = Modifier.fillMaxWidth(), color = SnColors.textDisabled
    )
  }
}

@Composable
private fun PauseNotice(indefinite: Boolean, note: String?) {
  // The modifier order matters. The clip comes before the background, so the wash takes the
  // rounded shape. The border is drawn over the hatch, and the padding comes last, so it sits
  // inside the outline.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      // 暂停说明块：水洗底 + 排线纹理 + 描边。
      .clip(RoundedCornerShape(SnDimen.radiusCard))
      .background(SnColors.wash)
      .snHatch()
      .border(SnDimen.borderWidth, SnColors.panelBorder, RoundedCornerShape(SnDimen.radiusCard))
      .padding(SnDimen.cardPadding),
  ) {
    Text(
      if (indefinite) "解除前所有应用都打不开" else "到点会自动解除",
      color = SnColors.ink,
      style = SnTypography.typography.titleSmall
    )
    Spacer(Modifier.height(SnDimen.space4))
    Text(
      text = if (indefinite) {
        "家长在家长端锁定了这台手机，只有家长手动解除后才能继续使用。锁定期间的时间不计入今日用量。"
      } else {
        "家长在家长端锁定了这台手机，到点会自动解除；也可以让家长提前解除。锁定期间的时间不计入今日用量。"
      },
      color = SnColors.textSecondary,
      style = SnTypography.typography.bodySmall
    )
    // A null, empty or whitespace-only note adds no extra line.
    if (note.isNullOrBlank().not()) {
      Spacer(Modifier.height(SnDimen.space4))
      Text("家长留言：$note", color = SnColors.textSecondary, style = SnTypography.typography.bodySmall)
    }
  }
}

@Composable
private fun OfflineNotice(policyMissing: Boolean, reason: String?) {
  SnCard {
    // A missing local policy switches both the title and the color, escalating the notice to a
    // warning.
    Text(
      text = if (policyMissing) "暂时连不上家长端，本机也没有可用的规则"
        else "暂时连不上家长端，正在按本机规则守护",
      color = if (policyMissing) SnColors.warning else SnColors.textPrimary,
      style = SnTypography.typography.titleSmall,
    )
    Spacer(Modifier.height(SnDimen.space4))
    Text(
      text = if (policyMissing) "使用时长与限制可能暂时不生效，请让家长检查网络后重试。"
        else "时间限制与受限应用仍按上一次同步到的规则拦截，不是断网就能随便玩。",
      color = SnColors.textSecondary,
      style = SnTypography.typography.bodySmall,
    )
    // The raw reason appears only when no local policy exists. The non-null assertion below relies
    // on this check having excluded null.
    if (policyMissing && reason.isNullOrBlank().not()) {
      // 缺本地规则时附上原始原因。
      Spacer(Modifier.height(SnDimen.space4))
      Text(text = reason!!, color = SnColors.textDisabled, style = SnTypography.typography.labelSmall)
    }
  }
}

@Composable
private fun BlockedNotice(appName: String, reason: String?) {
  SnCard {
    Text(
      "「$appName」现在不能用",
      color = SnColors.textPrimary,
      style = SnTypography.typography.titleSmall
    )
    Spacer(Modifier.height(SnDimen.space4))
    Text(
      text = blockReasonText(reason),
      color = SnColors.textSecondary,
      style = SnTypography.typography.bodySmall
    )
  }
}

// reason → 孩子可读文案映射。未知 reason 回落通用文案，不把原始字段暴露给孩子。
private fun blockReasonText(reason: String?): String = when (reason) {
  "blacklist" -> "家长把它设成了不可使用，去玩点别的吧～"
  "daily_limit_reached" -> "今天的时长用完了，明天再来吧"
  "slot_limit_reached" -> "这个时段的时长用完了，等下一段吧"
  "outside_slot" -> "现在不在可用时段，下一个时段开始就能用了"
  "downtime" -> "现在是休息时间，好好休息一下吧"
  "pause_locked" -> "家长锁定了手机，解除后才能继续使用"
  "app_limit_reached" -> "今天的时长已经用完，明天再来吧"
  "app_limit_zero" -> "家长设置了今天不能使用它"
  else -> "现在还不能使用，等一会儿再试试"
}

// 取应用名，取不到时退回包名最后一段。
internal fun appLabelOf(context: Context, packageName: String): String =
  runCatching {
    // getApplicationInfo throws for a package that is not installed or not visible. The catch then
    // falls back to the part after the last dot, so a.b.game becomes game, and a name with no dot
    // is returned whole.
    val pm = context.packageManager
    pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
  }.getOrElse { packageName.substringAfterLast('.') }

/**
 * Shows today's remaining time and bonus minutes, then optional slot lines. Each optional line
 * appears only when its helper from the child package returns non-null text. The hero variant
 * swaps the input-field background for translucent white with light text.
 */
@Composable
private fun StatusSummary(
  locked: Boolean,
  totalMinutes: Int,
  totalSeconds: Int,
  bonusMinutesToday: Int,
  slotRemainingMinutes: Int?,
  reason: String?,
  nextSlotStart: Int?,
  snoopyHero: Boolean,
) {
  // snoopyHero 时用半透明白底、浅色文字；否则用输入框底色。
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(SnDimen.radiusCard))
      .let {
        // Using let keeps the modifier chain intact while choosing one of two backgrounds.
        if (snoopyHero) {
          it.background(SnColors.snoopyWhite.copy(alpha = 0.16f))
        } else {
          it.background(SnColors.inputBackground)
        }
      }
      .padding(SnDimen.cardPadding),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    val primary = if (snoopyHero) SnColors.snoopyWhite else SnColors.textPrimary
    // In hero mode, secondary text is the same white at 80% alpha, so it stays readable on the
    // translucent panel.
    val secondary = if (snoopyHero) SnColors.snoopyWhite.copy(alpha = 0.80f) else SnColors.textSecondary
    // The locked flag is passed along with minutes and seconds, so remainingToText can word the
    // remaining time differently when locked.
    Text(
      text = "今日剩余 ${remainingToText(totalMinutes, totalSeconds, locked)}",
      color = primary,
      style = SnTypography.typography.titleSmall,
    )
    if (bonusMinutesToday > 0) {
      Spacer(Modifier.height(SnDimen.space4))
      Text(
        text = "其中包含家长奖励的 $bonusMinutesToday 分钟",
        color = secondary,
        style = SnTypography.typography.bodySmall,
      )
    }
    slotRemainingLabel(slotRemainingMinutes)?.let { slotRemainingText ->
      Spacer(Modifier.height(SnDimen.space4))
      Text(text = slotRemainingText, color = secondary, style = SnTypography.typography.bodySmall)
    }
    // The next-slot line is nested under the outside-slot notice, so a start time is shown only
    // when outsideSlotNotice returns text for this reason.
    outsideSlotNotice(reason)?.let { outsideSlotText ->
      Spacer(Modifier.height(SnDimen.space4))
      Text(text = outsideSlotText, color = secondary, style = SnTypography.typography.bodySmall)
      nextSlotStartText(nextSlotStart)?.let { slotStartText ->
        Spacer(Modifier.height(SnDimen.space4))
        Text(text = slotStartText, color = secondary, style = SnTypography.typography.bodySmall)
      }
    }
  }
}
