/*
 * Wraps a list of units, defaulting to an empty list.
 */
package com.brivafen.common.data.remote.dto

data class EnglishUnitsResponse(
    val units: List<EnglishUnitDto> = emptyList(),
)
