package com.brivafen.common.data.remote.dto

/**
 * Изменение бонусного/штрафного времени вместе со снимком дневного баланса.
 */
data class BonusTimeEvent(
    val bonusMinutesAdded: Int = 0,
    val penaltyMinutesAdded: Int = 0,
    val bonusMinutesToday: Int = 0,
    val penaltyMinutesToday: Int = 0,
    val totalAvailableToday: Int,
    val totalUsedMinutes: Int? = null,
    val totalRemainingMinutes: Int? = null,
    val date: String? = null,
)
