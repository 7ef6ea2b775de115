package com.brivafen.common.data.remote.dto

/** Review decision. rewardMinutes defaults to 30. */
data class EnglishReviewRequest(
    val approved: Boolean,
    val rewardMinutes: Int = 30,
    val note: String? = null,
)
