package com.brivafen.common.data.remote.dto

/** Ответ на отправку breadcrumbs. */
data class BreadcrumbsResult(
    val received: Boolean = false,
    val id: Long = 0,
    val lines: Int = 0,
    val linked: Boolean = false,
    val serverTime: String? = null,
)
