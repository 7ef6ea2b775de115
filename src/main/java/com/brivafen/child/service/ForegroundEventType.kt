/*
 * Names the two kinds of change a foreground event can carry.
 */
package com.brivafen.child.service

enum class ForegroundEventType {
    RESUMED,
    PAUSED
}
