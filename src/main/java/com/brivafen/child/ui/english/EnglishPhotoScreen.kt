/*
 * Builds the photo step and the submitted step of the English dictation flow in Compose. In the
 * photo step, each camera or gallery launch first grants a temporary allow window for the system
 * media packages. That window is revoked when the activity result arrives, when a launch throws,
 * or when the step leaves composition. Both result paths go through handlePickedFile, which does
 * the file work on the IO dispatcher behind one shared processing flag and passes success to
 * onPhotoReady and failure to onPhotoIntakeFailed. The submitted step only renders submission
 * fields and routes its buttons to the view model or to the caller.
 */
package com.brivafen.child.ui.english

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.SystemAllowList
import com.brivafen.child.service.TemporaryAllow
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// 照片步骤 + 提交完成页
// ---------------------------------------------------------------------------

/**
 * 「拍照/相册」步骤：拍一张作业照，或者从相册选一张。
 *
 * 结果一律交给 [EnglishViewModel.onPhotoReady]，失败交给
 * [EnglishViewModel.onPhotoIntakeFailed]。
 */
@Composable
internal fun PhotoStep(state: EnglishUiState, viewModel: EnglishViewModel) {
    // The context is the key of the DisposableEffect below and is also passed to every store and
    // allow-list call.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 照片处理进行中：入口禁用，重复的处理请求直接忽略。
    val processing = remember { mutableStateOf(false) }

    // 相机拍照写入的本地文件，拍照回调时取走；相机打开期间页面重建（如旋转）后仍在。
    val pendingCapture = rememberSaveable(
        saver = Saver<MutableState<File?>, String>({ it.value?.path }, { mutableStateOf(File(it)) }),
    ) { mutableStateOf(null) }

    // 进入本步骤时临时放行系统媒体应用，离开时撤销。
    DisposableEffect(context) {
        // Because the effect is keyed on context, a new context first runs onDispose, which
        // revokes, and then grants again.
        grantPhotoWindow(context)
        Diagnostics.breadcrumb("英语默写/进入拍照步骤", "临时放行系统媒体应用已开启")
        onDispose {
            TemporaryAllow.revoke()
            Diagnostics.breadcrumb("英语默写/离开拍照步骤", "临时放行已撤销")
        }
    }

    // TakePicture reports a Boolean that says whether the camera saved an image to the uri it was
    // given.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        onTakePictureResult(viewModel, pendingCapture, scope, processing, ok)
    }

    // GetContent returns the chosen content Uri, or null when the user backs out.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        // 回调一到就撤销临时放行；用户取消（uri == null）时什么都不做。
        TemporaryAllow.revoke()
        if (uri != null) {
            // If another job is already running, handlePickedFile returns at once and this picked
            // image is dropped without being imported.
            handlePickedFile(scope, processing, viewModel) {
                EnglishPhotoStore.importAndCompress(context, uri)
            }
        }
    }

    // Every launch grants the window again because each earlier callback or failure has already
    // revoked it. This lambda does not check processing itself; the buttons' enabled flags guard
    // it.
    val launchCamera: () -> Unit = {
        grantPhotoWindow(context)
        val file = EnglishPhotoStore.createCaptureFile(context)
        val uri = runCatching { EnglishPhotoStore.providerUri(context, file) }.getOrNull()
        if (uri == null) {
            TemporaryAllow.revoke()
            // 相机入口不可用时提示改用相册。
            viewModel.onPhotoIntakeFailed("相机入口不可用，试试「从相册选」")
        } else {
            // The file must be stored before launch so that onTakePictureResult can find it when
            // the result comes back.
            pendingCapture.value = file
            // 相机拉不起来：撤销放行、删掉空文件，并提示改用相册。
            runCatching { takePicture.launch(uri) }.exceptionOrNull()?.let { e ->
                TemporaryAllow.revoke()
                pendingCapture.value = null
                // The capture file was created before the launch, so it is deleted here to avoid
                // leaving an empty file behind.
                runCatching { file.delete() }
                Diagnostics.swallowed("英语默写/拉起相机（已兜住）", e)
                viewModel.onPhotoIntakeFailed("这台手机打不开相机，试试「从相册选」")
            }
        }
    }
    val launchGallery: () -> Unit = {
        // 照片处理进行中时忽略这次点击。
        if (!processing.value) {
            grantPhotoWindow(context)
            runCatching { pickImage.launch("image/*") }.exceptionOrNull()?.let { e ->
                TemporaryAllow.revoke()
                Diagnostics.swallowed("英语默写/拉起相册（已兜住）", e)
                viewModel.onPhotoIntakeFailed("这台手机打不开相册，试试「拍照」")
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        SnCard { EnglishStepChips(EnglishStep.Photo) }

        if (state.photo.path != null) {
            // 只显示缩略图和大小；解码失败时不显示缩略图。
            val bitmap = remember(state.photo.path) {
                // An inSampleSize of 2 halves each dimension: a 4000x3000 file decodes to
                // 2000x1500, which is a quarter of the pixels. decodeFile returns null on failure,
                // and runCatching also turns a thrown error into null.
                runCatching {
                    BitmapFactory.decodeFile(
                        state.photo.path,
                        BitmapFactory.Options().apply { inSampleSize = 2 },
                    )
                }.getOrNull()
            }
            if (bitmap != null) {
                val thumbShape = RoundedCornerShape(SnDimen.radiusCard)
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "默写照片预览",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .clip(thumbShape)
                        .background(SnColors.wash)
                        .border(SnDimen.borderWidth, SnColors.panelBorder, thumbShape),
                )
            }
            if (state.photo.sizeText.isNotBlank()) {
                Text(
                    "压缩后约 ${state.photo.sizeText}",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textDisabled,
                )
            }
        }

        // 照片处理中的提示。
        if (processing.value) {
            SnSoftCard { Text("正在处理照片…", style = SnTypography.typography.bodyMedium) }
        }

        // 上传中显示进度条和提示。
        if (state.photo.uploading) {
            SnSoftCard {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = SnColors.ink,
                    trackColor = SnColors.progressTrack,
                )
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    "正在上传…（${state.photo.sizeText}）请不要退出这一页",
                    style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary,
                )
            }
        }

        state.photo.error?.let { msg ->
            // 有照片且不在上传时重试上传，否则丢弃。
            val recovers = state.photo.hasPhoto && !state.photo.uploading
            EnglishNoticeStrip(
                msg,
                if (recovers) "重试上传" else "知道了",
            ) { if (recovers) viewModel.retryUpload() else viewModel.discardPhoto() }
        }

        // 上传进行中不显示替换入口。
        if (state.photo.hasPhoto) {
            // While uploading is true, the whole replace block is skipped, so no launch can start
            // mid-upload.
            if (!state.photo.uploading) {
                SnPrimaryButton(
                    text = "重新拍一张",
                    onClick = launchCamera,
                    enabled = !processing.value,
                )
                SnSecondaryButton(
                    text = "从相册换一张",
                    onClick = launchGallery,
                    enabled = !processing.value,
                )
                // This only appears when an error exists. It offers the same retryUpload as the
                // notice strip above.
                if (state.photo.error != null) {
                    SnSecondaryButton(text = "重试上传这张", onClick = viewModel::retryUpload)
                }
            }
        } else {
            // With no photo yet, both entries are disabled while processing or uploading.
            SnPrimaryButton(
                text = "拍照",
                onClick = launchCamera,
                enabled = !processing.value && !state.photo.uploading,
            )
            SnSecondaryButton(
                text = "从相册选",
                onClick = launchGallery,
                enabled = !processing.value && !state.photo.uploading,
            )
        }

        Text(
            "上传失败也不会丢照片：可以一直点重试，或者换一张重新上传。",
            style = SnTypography.typography.labelSmall,
            color = SnColors.textDisabled,
        )
    }
}

/**
 * 临时放行拍照/选图需要的系统应用，名单见 [SystemAllowList.photoFlowTempPackages]。
 */
private fun grantPhotoWindow(context: Context) {
    // The grant receives whatever package set photoFlowTempPackages returns for this context.
    TemporaryAllow.grant(SystemAllowList.photoFlowTempPackages(context))
}

/**
 * 拍照和相册两条入口共用的处理：在 IO 线程处理文件，处理期间不接受新的任务。
 */
private fun handlePickedFile(
    scope: CoroutineScope,
    processing: MutableState<Boolean>,
    model: EnglishViewModel,
    produce: () -> Result<File>,
) {
    // Checking and setting the flag here, before launch, means a second call made before the
    // coroutine starts cannot start a second job.
    if (processing.value) return
    processing.value = true
    scope.launch {
        // produce returns a Result. getOrThrow turns a failed Result into an exception, so
        // runCatching collects both failed Results and thrown errors into one outcome.
        val outcome = withContext(Dispatchers.IO) { runCatching { produce().getOrThrow() } }
        // The flag is cleared before the view model callbacks run, on the scope's own dispatcher
        // after withContext returns.
        processing.value = false
        outcome.onSuccess(model::onPhotoReady)
            .onFailure { e ->
                Diagnostics.swallowed("英语默写/照片处理（已兜住）", e)
                // If the exception has no message, a fixed prompt is used so the user always sees
                // some text.
                model.onPhotoIntakeFailed(e.message ?: "照片处理失败，请重新拍一张")
            }
    }
}

/** 相机回调：压缩与相册走同一条路，失败时给出提示。 */
private fun onTakePictureResult(
    model: EnglishViewModel,
    pendingCapture: MutableState<File?>,
    scope: CoroutineScope,
    processing: MutableState<Boolean>,
    ok: Boolean,
) {
    // 先撤销临时放行，再取出拍好的文件。
    TemporaryAllow.revoke()
    // Taking the file and clearing the state right away means a repeated callback finds null and
    // does not process the same file twice.
    val file = pendingCapture.value
    pendingCapture.value = null
    if (!ok) {
        // 取消拍摄：删掉留下的文件。
        runCatching { file?.delete() }
        return
    }
    // The existence and non-zero length checks catch a camera that reports success but wrote
    // nothing to the file.
    if (file != null && file.exists() && file.length() > 0L) {
        // The camera image takes the same compress path as the gallery, behind the same processing
        // guard.
        handlePickedFile(scope, processing, model) { EnglishPhotoStore.compress(file) }
    } else {
        model.onPhotoIntakeFailed("没有拿到照片，请重试或从相册选")
    }
}

/** 提交完成页：显示提交状态和家长留言。 */
@Composable
internal fun SubmittedStep(
    state: EnglishUiState,
    viewModel: EnglishViewModel,
    onBackToLock: () -> Unit,
) {
    // The submission can be null, so the status text falls back to a fixed line and the detail
    // card is hidden.
    val submission = state.submission
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space24),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(SnDimen.space32))
        SnDog(size = 156.dp)
        Spacer(Modifier.height(SnDimen.space16))
        // When the submission is null, a fixed pending message is shown in place of statusText.
        Text(
            text = submission?.statusText ?: "已提交，等家长看",
            style = SnTypography.typography.headlineMedium,
            color = SnColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            text = "家长看到你写的字后会在家长端确认。通过后奖励会自动加到今天的可用时间。",
            style = SnTypography.typography.bodyMedium,
            color = SnColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        // The details card, with its unit title, item count, photo flag and note, appears only
        // when a submission exists.
        if (submission != null) {
            Spacer(Modifier.height(SnDimen.space24))
            SnCard {
                Text(
                    submission.unitTitle,
                    style = SnTypography.typography.titleSmall,
                    color = SnColors.textPrimary,
                )
                Spacer(Modifier.height(SnDimen.space4))
                // Example: an itemCount of 12 and a statusText of S render as "12 个内容 · S".
                Text(
                    "${submission.itemCount} 个内容 · ${submission.statusText}",
                    style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary,
                )
                if (submission.hasPhoto) {
                    Spacer(Modifier.height(SnDimen.space4))
                    Text(
                        "照片已上传",
                        style = SnTypography.typography.labelSmall,
                        color = SnColors.textDisabled,
                    )
                }
                // isNullOrBlank hides the note row when the note is null, empty or only
                // whitespace.
                if (!submission.note.isNullOrBlank()) {
                    Spacer(Modifier.height(SnDimen.space8))
                    Text(
                        "家长留言：${submission.note}",
                        style = SnTypography.typography.bodySmall,
                        color = SnColors.textPrimary,
                    )
                }
            }
        }
        Spacer(Modifier.height(SnDimen.space24))
        // This button calls the view model's handleBack; the caller's onBackToLock is used only by
        // the next button.
        SnPrimaryButton(text = "再背一个单元", onClick = viewModel::handleBack)
        Spacer(Modifier.height(SnDimen.space8))
        SnSecondaryButton(text = "回首页", onClick = onBackToLock)
        Spacer(Modifier.height(SnDimen.space4))
        // A manual refresh: this screen only shows the status that refreshSubmission brings into
        // state.
        SnTextButton(
            text = "刷新家长审核状态",
            onClick = viewModel::refreshSubmission,
            color = SnColors.textSecondary,
        )
    }
}
