/*
 * Names three availability states: still preparing, ready to use, or unavailable.
 */
package com.brivafen.child.ui.english

enum class TtsAvailability {
    Preparing,
    Ready,
    Unavailable
}
