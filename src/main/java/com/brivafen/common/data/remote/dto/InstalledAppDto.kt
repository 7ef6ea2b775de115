/*
 * Names one installed app by package and app name, with an optional icon.
 */
package com.brivafen.common.data.remote.dto

data class InstalledAppDto(
    val packageName: String,
    val appName: String,
    val icon: String? = null,
)
