/*
 * Holds a date string plus the list of child card entries.
 */
package com.brivafen.common.data.remote.dto

data class ChildrenResponse(
    val date: String,
    val children: List<ChildCardDto>
)
