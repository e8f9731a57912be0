/*
 * Paces guns that fire at a steady rate: each tick adds rpm / 1200 shots (1200 ticks in a minute)
 * and advance hands out the whole shots that have built up. reset leaves one shot ready, so a gun
 * that finds a target fires at once and idle ticks never bank more than that one shot.
 */
package com.example.sbwhelldiver.entity

class ShotClock {
    private var progress = 1.0

    /** Shots due this tick; for example rpm 600 gives one shot every other tick. */
    fun advance(rpm: Int): Int {
        progress += rpm.coerceAtLeast(0) / 1200.0
        val shots = progress.toInt()
        progress -= shots
        return shots
    }

    fun reset() { progress = 1.0 }
}
