/*
 * Lists idle plus recording and playing, each with a paused variant.
 */
package com.ralbelor.activity

enum class ViewState {
    idle,
    recording,
    recordingPaused,
    playing,
    playingPaused
}
