/*
 * Batches installed-app entries into one request; the list defaults to empty.
 */
package com.brivafen.common.data.remote.dto

data class AppsReportRequest(
    val apps: List<InstalledAppDto> = emptyList(),
)
