/*
 * Sets the bound flag from whether the token store has a child uid.
 */
package com.brivafen.child.service

import com.brivafen.common.di.ServiceLocator

internal suspend fun checkBoundState() {
    if (!GuardianState.bound) {
        val uid = ServiceLocator.tokenStore.boundChildUid()
        GuardianState.bound = uid != null
    }
}
