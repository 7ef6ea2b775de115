/*
 * Carries three required strings, childUid, parentUid and boundAt; none has a default, so each
 * must be supplied when it is built.
 */
package com.brivafen.common.data.remote.dto

data class BindResult(
    val childUid: String,
    val parentUid: String,
    val boundAt: String,
)
