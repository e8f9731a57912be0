/*
 * Timing of a mine dispenser's spread. Over SPREAD_TICKS of active age the dispenser makes one
 * eased full turn and releases its waves evenly, the last one as the turn ends, so a spread age
 * capped at SPREAD_TICKS means every wave is out. Each wave lands on a wider ring than the one
 * before.
 */
package com.example.sbwhelldiver.entity

object MinefieldClock {
    const val SPREAD_TICKS = 60

    /**
     * Waves due by the given age: the count steps up each time age * minesPerPanel passes another
     * SPREAD_TICKS, so 8 mines per panel release at ages 8, 15, 23 ... 60 and 3 at 20, 40 and 60.
     */
    fun releasedWaves(age: Int, minesPerPanel: Int) = (age * minesPerPanel / SPREAD_TICKS).coerceIn(0, minesPerPanel)

    /**
     * Spin angle in degrees: one turn eased in and out (smoothstep), standing still at age 0 and
     * from SPREAD_TICKS on; age 30 gives 180.
     */
    fun angleAt(age: Double): Double {
        val t = (age / SPREAD_TICKS).coerceIn(0.0, 1.0)
        return 360.0 * t * t * (3 - 2 * t)
    }

    /** Anti-personnel ring radius: 4 blocks for wave 0, one more per wave, so 11 for wave 7. */
    fun landingRadius(wave: Int) = 4.0 + wave
}
