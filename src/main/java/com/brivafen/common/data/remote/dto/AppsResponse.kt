package com.brivafen.common.data.remote.dto

// ═════════════════════════════════════════════════════════════════════════════
// App-управление — DTO.
// ═════════════════════════════════════════════════════════════════════════════

data class AppsResponse(val apps: List<AppInfoDto> = emptyList())
