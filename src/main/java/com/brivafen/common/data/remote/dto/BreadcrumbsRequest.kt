package com.brivafen.common.data.remote.dto

/**
 * Тело запроса с breadcrumbs. Обязателен только `trace`, остальные поля
 * можно опустить.
 */
data class BreadcrumbsRequest(
    val appVersionCode: Int? = null,
    val appVersionName: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val sdkInt: Int? = null,
    val androidRelease: String? = null,
    val processName: String? = null,
    val trace: String,
    val lastEntryAt: String? = null,
)
