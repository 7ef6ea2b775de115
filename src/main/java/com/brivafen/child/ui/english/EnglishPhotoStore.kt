/*
 * Turns picked or captured images into upload-ready JPEGs in a subdirectory of the app cache.
 * importAndCompress copies the Uri to a raw file and passes it to compress. compress decodes it
 * with power-of-two subsampling, applies EXIF rotation, and scales the long edge to at most
 * MAX_LONG_EDGE. It then writes a JPEG at JPEG_QUALITY. Failures come back as Result failures that
 * carry a user-facing message.
 */
package com.brivafen.child.ui.english

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import com.brivafen.child.service.Diagnostics
import java.io.File
import kotlin.math.roundToInt

/** 照片只进入 App 私有缓存。 */
object EnglishPhotoStore {
    const val MAX_LONG_EDGE = 1600
    const val JPEG_QUALITY = 80
    private const val DIR = "english-photo"

    /**
     * The directory is created on demand; the file itself is not created here.
     */
    fun createCaptureFile(context: Context): File =
        File(File(context.cacheDir, DIR).apply { mkdirs() }, "capture-${System.currentTimeMillis()}.jpg")

    /**
     * The authority must match a FileProvider declared as packageName.fileprovider.
     */
    fun providerUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    fun importAndCompress(context: Context, uri: Uri): Result<File> = runCatching {
        val raw = File(File(context.cacheDir, DIR).apply { mkdirs() }, "raw-${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            raw.outputStream().use { output -> input.copyTo(output) }
        } ?: error("打不开这张图片，请换一张")
        // The raw copy is deleted whether or not compression succeeds, and delete errors are
        // swallowed.
        try {
            compress(raw).getOrThrow()
        } finally {
            runCatching { raw.delete() }
        }
    }

    fun compress(source: File): Result<File> = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("这张图片读不出来，请重新拍一张")
        var sample = 1
        // Keeps halving while the next halving still leaves the long edge at or above
        // MAX_LONG_EDGE. A 6400px edge gives sample 4 (1600px); 6000px gives sample 2 (3000px),
        // and scaleDown finishes the job.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_LONG_EDGE) sample *= 2
        val sampled = BitmapFactory.decodeFile(source.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("这张图片解码失败，请重新拍一张")
        val oriented = rotateByExif(sampled, source)
        val scaled = scaleDown(oriented)
        val output = File(source.absoluteFile.parentFile ?: error("缓存目录不可用，请重新拍一张"), "upload-${System.currentTimeMillis()}.jpg")
        output.outputStream().use { stream ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) error("图片压缩失败，请重新拍一张")
        }
        // Only distinct intermediates are recycled, since rotate and scale return their input
        // unchanged when no work is needed.
        if (scaled !== oriented) scaled.recycle()
        if (oriented !== sampled) oriented.recycle()
        sampled.recycle()
        Diagnostics.breadcrumb("英语默写/照片压缩完成", "长边≤$MAX_LONG_EDGE 质量$JPEG_QUALITY 体积${output.length() / 1024}KB")
        output
    }

    private fun rotateByExif(bitmap: Bitmap, source: File): Bitmap {
        val angle = runCatching {
            // Unreadable EXIF, and any orientation other than the three plain rotations, falls
            // back to 0, meaning no rotation.
            when (ExifInterface(source.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (angle == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(angle) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longEdge = maxOf(bitmap.width, bitmap.height)
        if (longEdge <= MAX_LONG_EDGE) return bitmap
        // For example, 3000x2000 gives a ratio of about 0.533, so the result is 1600x1067.
        val ratio = MAX_LONG_EDGE.toFloat() / longEdge
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
            (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }
}
