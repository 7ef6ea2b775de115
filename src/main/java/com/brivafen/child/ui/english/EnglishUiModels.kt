/*
 * Converts the English practice DTOs into UI models, turning null strings into empty ones, null
 * lists into empty lists and blank optional text into null. The unit detail mapper composes the
 * unit, item and plan mappers, so a change to one of them also changes the detail result.
 */
package com.brivafen.child.ui.english

import com.brivafen.common.data.remote.dto.EnglishItemDto
import com.brivafen.common.data.remote.dto.EnglishPlanDto
import com.brivafen.common.data.remote.dto.EnglishSubmissionDto
import com.brivafen.common.data.remote.dto.EnglishUnitDetailDto
import com.brivafen.common.data.remote.dto.EnglishUnitDto

// DTO to UI model mapping for English practice.
const val ENGLISH_MODE_AUTO = "auto"
const val ENGLISH_MODE_SELF = "self"

const val ENGLISH_MODULE_WORD = "word"
const val ENGLISH_MODULE_SENTENCE = "sentence"

fun EnglishUnitDto.toUi(): EnglishUnitUi = EnglishUnitUi(
    unitId = unitId,
    book = book.orEmpty(),
    unitNo = unitNo,
    title = title.orEmpty(),
    wordCount = wordCount,
    sentenceCount = sentenceCount,
    mode = mode.orEmpty(),
    doneToday = doneToday
)

fun EnglishItemDto.toUi(): EnglishItemUi = EnglishItemUi(
    id = id,
    module = module.orEmpty(),
    english = english.orEmpty(),
    chinese = chinese.orEmpty(),
    orderNo = orderNo
)

fun EnglishPlanDto.toUi(): EnglishPlanUi = EnglishPlanUi(
    mode = mode.orEmpty(),
    day = day,
    totalDays = totalDays,
    dueAt = dueAt?.takeIf { it.isNotBlank() },
    todayIds = todayItemIds.toSet()
)

fun EnglishUnitDetailDto.toUi(): EnglishUnitDetailUi = EnglishUnitDetailUi(
    unit = unit.toUi(),
    words = words.orEmpty().map { it.toUi() },
    sentences = sentences.orEmpty().map { it.toUi() },
    plan = plan?.toUi()
)

fun EnglishSubmissionDto.toUi(): EnglishSubmissionUi = EnglishSubmissionUi(
    submissionId = submissionId.toString(),
    unitId = unitId.orEmpty(),
    unitTitle = unitTitle.orEmpty().ifBlank { "英语默写" },
    itemCount = itemCount,
    status = status.orEmpty(),
    rewardMinutes = rewardMinutes ?: 0,
    note = note.orEmpty().takeIf { it.isNotBlank() },
    createdAt = createdAt.orEmpty().takeIf { it.isNotBlank() },
    reviewedAt = reviewedAt.orEmpty().takeIf { it.isNotBlank() },
    hasPhoto = hasPhoto
)
