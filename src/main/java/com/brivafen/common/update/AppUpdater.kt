/*
 * Runs the in-app update flow. check asks the backend for the latest release and keeps it only
 * when it is newer than this install. download streams the file into the cache and hashes it on
 * the way. install hands the file to the package installer through a FileProvider URI.
 * canRequestInstall and openInstallPermissionSettings cover the unknown-sources permission that
 * installing needs, and cleanupCache clears older downloads from the same folder.
 */
package com.brivafen.common.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.ApiService
import com.brivafen.common.data.remote.apiCall
import com.brivafen.common.data.remote.dto.AppReleaseDto
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Checks the server for a newer release, downloads its APK and hands it to the system installer. */
class AppUpdater(
    private val context: Context,
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {
    private val updatesDir get() = File(context.cacheDir, "updates")

    /** The latest release of [app] when it is newer than this install, else null; throws on failure. */
    suspend fun check(app: String): AppReleaseDto? {
        val release = when (val result = apiCall { api.appLatest(app) }) {
            is ApiResult.Success -> result.data
            is ApiResult.Failure -> throw IOException(result.message, result.cause)
        }
        // installedVersionCode is 0 when the lookup fails, so then any release with a positive
        // versionCode counts as newer; a release without a path is ignored.
        return release.takeIf { it.versionCode > installedVersionCode() && it.path.isNotBlank() }
    }

    /** Downloads the release's file (its path taken under the saved server address), reporting 0..100. */
    suspend fun download(info: AppReleaseDto, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // Leading slashes are trimmed so the path resolves relative to the base: a base ending in
        // /api/ with path /files/a.apk gives /api/files/a.apk on that host, not /files/a.apk.
        val url = tokenStore.currentBaseUrl().toHttpUrl().resolve(info.path.trimStart('/'))
            ?: throw IOException("更新地址无效：${info.path}")
        // The name is built from the app and versionCode, so downloading the same release again
        // overwrites its earlier file.
        val file = File(updatesDir.apply { mkdirs() }, "${info.app.ifBlank { "app" }}-${info.versionCode}.apk")
        // A new client has none of ApiClient's interceptors, so the request carries no token and
        // goes exactly to the resolved URL.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("下载失败（HTTP ${response.code}）")
            val body = response.body
            // contentLength is -1 when no length is sent, and then the release's sizeBytes is
            // used; if both are unknown, the only progress reported is the final 100.
            val total = body.contentLength().takeIf { it > 0 } ?: info.sizeBytes
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        done += n
                        // Percent of bytes read so far: 3 MiB of 12 MiB gives 25, and coerceIn
                        // caps it at 100 when the body exceeds total; onProgress runs on the IO
                        // thread.
                        if (total > 0) onProgress((done * 100 / total).toInt().coerceIn(0, 100))
                    }
                }
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            // Skipped when the release has no sha256; the lowercase hex is compared ignoring case,
            // and a mismatched file is deleted so it does not stay in the cache.
            if (!info.sha256.isNullOrBlank() && !info.sha256.equals(sha, ignoreCase = true)) {
                file.delete()
                throw IOException("安装包校验失败，请重新下载")
            }
            // Reached only after the hash check, so 100 is never reported for a file that failed
            // it.
            onProgress(100)
        }
        file
    }

    fun canRequestInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() {
        // NEW_TASK is required when context is not an Activity.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Deletes every earlier download but [keep]. */
    fun cleanupCache(keep: File) {
        // listFiles is null when the folder was never created, which makes this a no-op; files are
        // compared by path, so keep must name the same path.
        updatesDir.listFiles()?.filter { it != keep }?.forEach { it.delete() }
    }

    /** Opens the system installer for [file]; false when it cannot be opened. */
    fun install(file: File): Boolean = runCatching {
        // The authority must name a FileProvider whose paths cover the updates folder, otherwise
        // getUriForFile throws and install returns false; the read grant lets the installer open
        // the content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }.isSuccess

    private fun installedVersionCode(): Long = runCatching {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }.getOrDefault(0L)
}
