/*
 * Holds one integer count, upserted, which has no default value.
 */
package com.brivafen.common.data.remote.dto

data class AppsReportResult(
    val upserted: Int,
)
