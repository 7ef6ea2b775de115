package com.brivafen.child.service

/**
 * Reprezentacja zainstalowanej aplikacji.
 */
data class InstalledApp(
    val packageName: String,
    val appName: String,
    val isSystem: Boolean,
)
