/*
 * Builds the sets of system package names that are let through during common system flows: camera
 * capture, image picking, document picking, alarms and, for the temporary set, chooser and
 * permission dialogs. Each set is the union of two sources. One is what PackageManager reports as
 * handling fixed intents on this device. The other is fixed name lists that still apply when
 * lookup returns nothing or throws. alwaysAllowSystemPackages produces the permanent set, and
 * photoFlowTempPackages builds on it with every matching handler plus resolver and permission
 * controller names.
 */
package com.brivafen.child.service

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.AlarmClock
import android.provider.MediaStore

/**
 * 系统通用能力的放行清单：
 *   - 拍照（系统相机）/ 相册选图（PICK / PICK_IMAGES / GetContent）/ 文档选择器（OPEN_DOCUMENT）/ 系统闹钟 / 权限弹窗
 *
 * 规则：
 *   (1) 包名优先“动态解析”：通过 PackageManager 查询当前设备实际的默认处理包，
 *       这样在不同 OEM / AOSP 变体上都能命中；
 *   (2) 同时保留一份“已知系统包名集合”作为兜底（即使动态解析失败也能放行），
 *       覆盖常见用例（Intent Resolver / Permission Controller / DocumentsUI / Media Module / 闹钟）。
 */
object SystemAllowList {

    /** 作为兜底的解析器与权限控制器包名，防止动态解析在某些厂商上失败时放不开。 */
    private val RESOLVER_PACKAGES = setOf(
        "com.android.intentresolver",
        "android"
    )
    /**
     * Merged only into photoFlowTempPackages, never into the permanent set from
     * alwaysAllowSystemPackages.
     */
    private val PERMISSION_CONTROLLER_PACKAGES = setOf(
        "com.android.permissioncontroller",       // AOSP/Pixel
        "com.google.android.permissioncontroller",
        "com.samsung.android.permissioncontroller", // 三星 OneUI
        "com.huawei.permissioncontroller",        // 华为 EMUI
        "com.hihonor.permissioncontroller",       // 荣耀 MagicOS
        "com.lbe.security.miui"                   // 小米 MIUI 权限
    )

    /** 文档选择器的兜底候选（AOSP 与 Google 版本包名不同）。 */
    private const val DOCUMENTS_UI_AOSP = "com.android.documentsui"
    private const val DOCUMENTS_UI_GOOGLE = "com.google.android.documentsui"
    /** 媒体供应商模块候选（系统照片选择器所在模块）。 */
    private const val MEDIA_MODULE_GOOGLE = "com.google.android.providers.media.module"
    private const val MEDIA_MODULE_AOSP = "com.android.providers.media.module"

    /**
     * 计算「永远可放行的」系统包集合。
     *
     * - 动态解析包含：系统相机应用 / 相册选图 / 文档选择器 / 默认闹钟，按当前设备的“实际默认处理者”。
     * - 静态兜底：DocumentsUI / MediaProvider 模块 / 已知闹钟包。
     * - 始终剔除包名 "android" 这一占位包。
     */
    fun alwaysAllowSystemPackages(context: Context): Set<String> {
        // A set, so a package returned by several intents or also present in a fixed list appears
        // once.
        val out = mutableSetOf<String>()
        // 动态解析：当前设备实际处理这些请求的系统包
        addResolvedDefault(out, context, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        addResolvedDefault(out, context, Intent(Intent.ACTION_PICK).setType("image/*"))
        // ACTION_PICK_IMAGES only exists from API 33, so older devices skip this lookup entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addResolvedDefault(out, context, Intent(MediaStore.ACTION_PICK_IMAGES))
        }
        addResolvedDefault(out, context, Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"))
        // 图片的 ACTION_GET_CONTENT 也要动态解析
        addResolvedDefault(out, context, Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
        // Alarms are resolved only here; photoFlowTempPackages runs no alarm query of its own and
        // gets alarm packages only through this set.
        addResolvedDefault(out, context, Intent(AlarmClock.ACTION_SHOW_ALARMS))
        // 静态兜底：设备无法 resolve 时仍能放行的系统包。
        out.add(DOCUMENTS_UI_AOSP)
        // These fixed names are added whether or not any of the lookups above succeeded.
        out.add(DOCUMENTS_UI_GOOGLE)
        out.add(MEDIA_MODULE_GOOGLE)
        out.add(MEDIA_MODULE_AOSP)
        // "android" 是系统占位包，不放进常驻白名单
        out.remove("android")
        // 已知闹钟包兜底，保证动态解析失败的机型仍然匹配
        out.addAll(KNOWN_CLOCK_PACKAGES)
        // "android" is removed after every resolved add, and none of the later fixed names equal
        // it, so the returned set never contains it.
        return out
    }

    /**
     * 临时相册放行专用集合：在常驻系统包之外，加入所有能处理拍照 / 选图 / 选文档请求的候选包，
     * 以及解析器与权限控制器包。
     */
    fun photoFlowTempPackages(context: Context): Set<String> {
        val out = mutableSetOf<String>()
        // If building the permanent set throws, the temporary set still gets the candidate,
        // resolver and permission controller packages.
        out.addAll(runCatching { alwaysAllowSystemPackages(context) }.getOrDefault(emptySet()))
        val candidates = buildList {
            add(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
            add(Intent(Intent.ACTION_PICK).setType("image/*"))
            add(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"))
            add(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Intent(MediaStore.ACTION_PICK_IMAGES))
        }
        // Unlike addResolvedDefault, this adds every activity that matches, not just the default,
        // so two installed gallery apps answering image PICK are both added.
        candidates.forEach { out.addAll(queryCandidatePackages(context, it)) }
        // RESOLVER_PACKAGES contains "android", so the temporary set includes the package the
        // permanent set strips.
        out.addAll(RESOLVER_PACKAGES)
        out.addAll(PERMISSION_CONTROLLER_PACKAGES)
        return out
    }

    private fun addResolvedDefault(out: MutableSet<String>, context: Context, intent: Intent) {
        // Any exception from resolution becomes null, and a null or blank result leaves out
        // unchanged.
        val pkg = runCatching { resolveDefaultPackage(context, intent) }.getOrNull()
        if (!pkg.isNullOrBlank()) out.add(pkg)
    }

    private fun resolveDefaultPackage(context: Context, intent: Intent): String? {
        val pm = context.packageManager
        // The ResolveInfoFlags overload exists from API 33, where the int overload is deprecated.
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.resolveActivity(intent, 0)
        }
        // Null when no activity matches the intent.
        return resolved?.activityInfo?.packageName
    }

    private fun queryCandidatePackages(context: Context, intent: Intent): Set<String> {
        return runCatching {
            val pm = context.packageManager
            val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
            // Entries without activityInfo or with a blank package are dropped, and any failure in
            // the query yields an empty set.
            resolved.mapNotNull { it.activityInfo?.packageName }.filter { it.isNotBlank() }.toSet()
        }.getOrDefault(emptySet())
    }

    /**
     * 已知系统闹钟包名的兜底集合，防止 ACTION_SHOW_ALARMS 动态解析在部分机型上落空。
     */
    private val KNOWN_CLOCK_PACKAGES = setOf(
        "com.android.deskclock",         // AOSP 原生
        "com.google.android.deskclock",  // Pixel 闹钟
        "com.huawei.deskclock",          // 华为
        "com.hihonor.deskclock",         // 荣耀
        "com.miui.clock",                // 小米闹钟
        "com.oneplus.deskclock",         // 一加闹钟
        "com.coloros.alarmclock",        // ColorOS 闹钟
        "com.oppo.alarmclock",           // OPPO 闹钟
        "com.sec.android.app.clockpackage" // 三星
    )
}
